/*
 * Copies each tenant's client address whitelist from a cluster into the metadb.
 * syncAllTenantWhitelist fetches all the whitelists in one call, walks the cluster's metadb
 * tenants, and saves only those whose whitelist changed.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The client address whitelists of tenants.
 */
@Service
public class TenantWhitelistService {

    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * Stores the whitelist the cluster has for each of its tenants in the metadb.
     */
    public void syncAllTenantWhitelist(Long clusterId) {
        Map<Long, String> whitelists = systemObOperatorFactory.createTenantOperator(clusterId).getAllWhitelist();
        for (ObTenantEntity tenant : tenantDaoManager.listTenant(clusterId)) {
            // The map is keyed by the tenant id inside the cluster, not the metadb id.
            String whitelist = whitelists.get(tenant.getObTenantId());
            // A tenant missing from the map keeps its stored whitelist, and an unchanged one is
            // not saved again.
            if (whitelist != null && !Objects.equals(whitelist, tenant.getWhitelist())) {
                tenant.setWhitelist(whitelist);
                tenantDaoManager.saveTenant(tenant);
            }
        }
    }
}
