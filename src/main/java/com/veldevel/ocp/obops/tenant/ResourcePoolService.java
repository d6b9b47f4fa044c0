/*
 * Handles a tenant's resource pools in two places. Pools are dropped in the cluster through a
 * resource operator, while the metadb keeps one unit-quota row per tenant and zone. Pools with
 * unit configs from the unit specs are rebuilt from those rows, and units are derived from those
 * pools and the cluster's servers. Saving and deleting records change only the rows, and dropping
 * pools changes only the cluster.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resource pools of tenants.
 */
@Slf4j
@Service
public class ResourcePoolService {

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * Drops the pools in list order through one operator of the cluster; the metadb quota rows
     * stay, and deleteResourcePoolRecord removes those.
     */
    public void deleteResourcePoolList(Long clusterId, List<ResourcePool> resourcePoolList) {
        ResourceOperator operator = userObOperatorFactory.createResourceOperator(clusterId);
        for (ResourcePool pool : resourcePoolList) {
            operator.dropResourcePool(pool.getName());
            log.info("resource pool {} dropped", pool.getName());
        }
    }

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObTenantZoneUnitQuotaRepository obTenantZoneUnitQuotaRepository;
    @Autowired
    private ObUnitSpecRepository obUnitSpecRepository;

    /**
     * The tenant's pools as the metadb records them: one per zone, named as
     * TenantOperationService.createResourcePoolForTenant names it, with the unit config of its unit
     * spec (none for an unknown spec).
     */
    public List<ResourcePool> listResourcePool(Long tenantId) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        return obTenantZoneUnitQuotaRepository.findByTenantId(tenantId).stream()
                .map(quota -> {
                    ResourcePool pool = new ResourcePool();
                    // A tenant t1 with a quota row for zone z1 gives pool t1_pool_z1.
                    pool.setName(tenant.getName() + "_pool_" + quota.getZoneName());
                    pool.setUnitConfigName(quota.getUnitSpecName());
                    // The row's integer count widens to a long; a missing count stays null.
                    pool.setUnitCount(quota.getUnitCount() == null ? null : quota.getUnitCount().longValue());
                    pool.setZoneList(Collections.singletonList(quota.getZoneName()));
                    pool.setUnitConfig(obUnitSpecRepository.findByName(quota.getUnitSpecName())
                            .map(ResourcePoolService::toUnitConfig).orElse(null));
                    return pool;
                })
                .collect(Collectors.toList());
    }

    /**
     * The tenant's units in the zone. Each pool of the zone has its unit count of units, at most one
     * on each server of the zone, placed on the servers in the order of their ids.
     */
    public List<Unit> listUnit(Long tenantId, String zoneName) {
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // The largest unit count among the zone's pools with a known count. It is 0 when the zone
        // has none, which yields an empty list.
        long unitCount = listResourcePool(tenantId).stream()
                .filter(pool -> pool.getZoneList().contains(zoneName) && pool.getUnitCount() != null)
                .mapToLong(ResourcePool::getUnitCount)
                .max()
                .orElse(0L);
        // Servers without a zone are skipped. With a count of 2 and zone servers of ids 9, 3 and
        // 7, sorting gives 3, 7, 9 and the units land on 3 and 7. A count above the number of
        // servers gives one unit per server.
        return tenant.getObCluster().getServers().stream()
                .filter(server -> server.getZone() != null && zoneName.equals(server.getZone().getName()))
                .sorted(Comparator.comparing(ObServerEntity::getId))
                .limit(unitCount)
                .map(server -> new Unit(server.getId(), zoneName))
                .collect(Collectors.toList());
    }

    /**
     * Records pools (each of one zone) as the tenant's, replacing what the zone had.
     */
    public void saveResourcePools(Long tenantId, List<ResourcePool> pools) {
        for (ResourcePool pool : pools) {
            for (String zoneName : pool.getZoneList()) {
                // Deleting before saving keeps one row per tenant and zone. When two pools list
                // the same zone, the later pool's row remains; a pool listing two zones writes
                // both with the same spec and count.
                obTenantZoneUnitQuotaRepository.deleteByTenantIdAndZoneName(tenantId, zoneName);
                ObTenantZoneUnitQuotaEntity quota = new ObTenantZoneUnitQuotaEntity();
                quota.setTenantId(tenantId);
                quota.setZoneName(zoneName);
                quota.setUnitSpecName(pool.getUnitConfigName());
                // The long count narrows to an int, so a count beyond the int range wraps.
                quota.setUnitCount(pool.getUnitCount() == null ? null : pool.getUnitCount().intValue());
                obTenantZoneUnitQuotaRepository.save(quota);
            }
        }
    }

    public void deleteResourcePoolRecord(Long tenantId, String zoneName) {
        obTenantZoneUnitQuotaRepository.deleteByTenantIdAndZoneName(tenantId, zoneName);
    }

    /**
     * Copies the spec's CPU core bounds, memory bounds and log disk size into a unit config, with
     * the sizes going to its byte fields.
     */
    private static UnitConfig toUnitConfig(ObUnitSpecEntity spec) {
        UnitConfig config = new UnitConfig();
        config.setName(spec.getName());
        config.setMinCpuCoreCount(spec.getMinCpuCoreCount());
        config.setMaxCpuCoreCount(spec.getMaxCpuCoreCount());
        config.setMinMemoryByte(spec.getMinMemorySize());
        config.setMaxMemoryByte(spec.getMaxMemorySize());
        config.setLogDiskSizeByte(spec.getLogDiskSize());
        return config;
    }
}
