/*
 * Turns metadb tenant rows into Tenant views and keeps only those the current user may read.
 * listAllTenantWithAuth loads every tenant through TenantDaoManager, maps each row with toTenant,
 * and hands the list to ResourceFilterHelper under the "TENANT:READ" permission.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.LocalityUtils;
import com.veldevel.ocp.obops.tenant.model.Tenant;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads tenants of managed clusters.
 */
@Service
public class TenantService {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    /**
     * Every tenant the current user may read (all of them for work done outside a login).
     */
    public List<Tenant> listAllTenantWithAuth() {
        // Every row is mapped before filtering, so the work grows with the total number of
        // tenants, not the number the user can see.
        List<Tenant> tenants = tenantDaoManager.listAllTenant().stream().map(this::toTenant)
                .collect(Collectors.toList());
        // Access is checked against the metadb id from Tenant::getId, not the tenant id inside the
        // cluster.
        return resourceFilterHelper.getAccessibleResources("TENANT:READ", tenants, Tenant::getId);
    }

    /**
     * The zones are those of the tenant's locality; a tenant without a recorded locality spans
     * the zones of its cluster.
     */
    private Tenant toTenant(ObTenantEntity entity) {
        // The cluster entity must be present: it supplies both the fallback zone list and the
        // cluster fields set below.
        ObClusterEntity cluster = entity.getObCluster();
        Tenant tenant = new Tenant();
        tenant.setId(entity.getId());
        tenant.setObTenantId(entity.getObTenantId());
        tenant.setName(entity.getName());
        tenant.setStatus(entity.getStatus());
        tenant.setRole(entity.getRole());
        // A null, empty or whitespace locality falls back to the cluster's zone names; otherwise
        // the zones are the keys of the replica type map parsed from the locality, in that map's
        // order.
        List<String> zones = StringUtils.isBlank(entity.getLocality())
                ? cluster.getZones().stream().map(ObZoneEntity::getName).collect(Collectors.toList())
                : List.copyOf(LocalityUtils.buildReplicaTypeMap(entity.getLocality()).keySet());
        // For example, zones z1 and z2 give "z1;z2", and an empty zone list gives an empty string.
        tenant.setZoneList(String.join(";", zones));
        tenant.setClusterId(cluster.getId());
        tenant.setObClusterId(cluster.getObClusterId());
        tenant.setClusterName(cluster.getName());
        tenant.setClusterType(cluster.getType());
        return tenant;
    }
}
