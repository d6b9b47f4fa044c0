package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Brings the metadb tenants of a cluster in line with the tenants the cluster has.
 */
@Slf4j
@Service
public class TenantSyncService {

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * A tenant of the cluster missing in the metadb is added; one present takes the cluster's
     * id, role, locality, primary zone and arbitration state. Metadb tenants the cluster lacks are
     * left as they are. One sync at a time, so that the schedule and the job add a tenant once.
     */
    public synchronized void syncAllTenant(Long clusterId) {
        List<ObTenant> tenants = systemObOperatorFactory.createTenantOperator(clusterId).listTenant();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        Map<String, ObTenantEntity> saved = tenantDaoManager.listTenant(clusterId).stream()
                .collect(Collectors.toMap(ObTenantEntity::getName, Function.identity(), (a, b) -> a));
        for (ObTenant tenant : tenants) {
            ObTenantEntity entity = saved.get(tenant.getTenantName());
            if (entity == null) {
                entity = new ObTenantEntity();
                entity.setObCluster(cluster);
                entity.setName(tenant.getTenantName());
                entity.setStatus(TenantStatus.NORMAL);
                saved.put(tenant.getTenantName(), entity);
                log.info("Tenant {} of cluster {} found, added", tenant.getTenantName(), cluster.getName());
            }
            entity.setObTenantId(tenant.getTenantId());
            entity.setRole(tenant.getTenantRole());
            entity.setLocality(tenant.getLocality());
            entity.setPrimaryZone(tenant.getPrimaryZone());
            entity.setArbitrationStatus(tenant.getArbitrationServiceStatus());
            tenantDaoManager.saveTenant(entity);
        }
    }

    /**
     * The sys tenant is the way into the cluster: while it cannot be reached the RUNNING cluster
     * is UNAVAILABLE, and once it can again the UNAVAILABLE cluster is RUNNING.
     */
    public void markSysTenantUnavailable(Long clusterId, boolean unavailable, Exception cause) {
        ObClusterStatus status = clusterDaoManager.nullSafeGetCluster(clusterId).getStatus();
        if (unavailable && status == ObClusterStatus.RUNNING) {
            log.warn("Sys tenant of cluster {} unavailable: {}", clusterId, cause == null ? null : cause.getMessage());
            clusterDaoManager.updateCluster(clusterId, ObClusterStatus.UNAVAILABLE);
        } else if (!unavailable && status == ObClusterStatus.UNAVAILABLE) {
            clusterDaoManager.updateCluster(clusterId, ObClusterStatus.RUNNING);
        }
    }
}
