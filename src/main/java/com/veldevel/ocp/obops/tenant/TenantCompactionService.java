/*
 * Reads and starts major compactions of a cluster's tenants through the cluster's compaction
 * operator. The operator's per-tenant entries are joined to metadb tenants by ob tenant id, while
 * freezes are requested by tenant name.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.model.TenantCompaction;
import com.veldevel.ocp.obops.tenant.param.TriggerCompactionParam;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Compactions of tenants.
 */
@Slf4j
@Service
public class TenantCompactionService {

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * The major compaction state, read from the cluster, of each of its tenants the metadb knows.
     */
    public List<TenantCompaction> getAllTenantCompactions(Long clusterId) {
        // Tenants without an ob tenant id are left out of the index, and of duplicates the first
        // is kept.
        Map<Long, ObTenantEntity> tenants = tenantDaoManager.listTenant(clusterId).stream()
                .filter(t -> t.getObTenantId() != null)
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity(), (a, b) -> a));
        List<TenantCompaction> result = new ArrayList<>();
        // Result order follows the operator's list; its entries for tenants the metadb does not
        // list are skipped.
        for (ObTenantCompaction compaction : systemObOperatorFactory.createCompactionOperator(clusterId)
                .listTenantCompactions()) {
            ObTenantEntity tenant = tenants.get(compaction.getObTenantId());
            if (tenant != null) {
                result.add(toTenantCompaction(tenant, compaction));
            }
        }
        return result;
    }

    /**
     * Starts a major compaction (major freeze) of each tenant named.
     */
    public void batchTriggerTenantCompaction(Long clusterId, TriggerCompactionParam param) {
        CompactionOperator operator = systemObOperatorFactory.createCompactionOperator(clusterId);
        // Tenants are handled one at a time in list order, each looked up by its metadb id and
        // frozen by name. When a later lookup or freeze fails, the earlier tenants have already
        // been frozen.
        for (Long tenantId : param.getTenantIdList()) {
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
            log.info("Trigger major compaction of tenant {} in cluster {}", tenant.getName(), clusterId);
            operator.majorFreezeTenant(tenant.getName());
        }
    }

    /**
     * Keeps the tenant's metadb id rather than its ob tenant id, and reads a null suspend flag as
     * false.
     */
    static TenantCompaction toTenantCompaction(ObTenantEntity tenant, ObTenantCompaction compaction) {
        TenantCompaction result = new TenantCompaction();
        result.setTenantId(tenant.getId());
        result.setStatus(compaction.getStatus());
        result.setSuspend(Boolean.TRUE.equals(compaction.getSuspend()));
        result.setFrozenScn(compaction.getFrozenScn());
        result.setLastScn(compaction.getLastScn());
        return result;
    }
}
