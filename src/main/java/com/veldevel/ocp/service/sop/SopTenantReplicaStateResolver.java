/*
 * Gathers three facts about a tenant's replica in one zone: whether the tenant's locality includes
 * the zone, whether any of its resource pools lists the zone, and which units it has there. They
 * are returned together as an immutable TenantReplicaState.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class SopTenantReplicaStateResolver {

    private final TenantReplicaService tenantReplicaService;
    private final ResourcePoolService resourcePoolService;

    public TenantReplicaState resolve(Long tenantId, String zoneName) {
        boolean localityExists = tenantReplicaService.isTenantZoneExist(tenantId, zoneName);

        // Pools whose zone list is null are skipped; a single pool listing the zone is enough.
        boolean resourcePoolExists = resourcePoolService.listResourcePool(tenantId).stream()
                .map(ResourcePool::getZoneList)
                .anyMatch(zones -> zones != null && zones.contains(zoneName));

        List<Unit> units = resourcePoolService.listUnit(tenantId, zoneName);

        return new TenantReplicaState(localityExists, resourcePoolExists, units);
    }

    @Value
    public static class TenantReplicaState {
        private final boolean localityExists;

        private final boolean resourcePoolExists;

        private final List<Unit> units;

        /**
         * True when at least one unit was found in the zone.
         */
        public boolean isUnitExists() {
            return !units.isEmpty();
        }
    }
}
