/*
 * Creates accessors for one tenant by chaining overloads: a tenant id is resolved to its entity,
 * the entity to connect properties for its mode's super user under the configured connection mode,
 * and those properties to an accessor.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ObAccessors;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Accessors of one tenant, connected as the tenant's super user (root, or SYS in Oracle mode).
 */
@Component
public class ObAccessorFactory {

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    public ObAccessor createObAccessor(Long tenantId) {
        return createObAccessor(tenantDaoManager.nullSafeGetTenant(tenantId));
    }

    public ObAccessor createObAccessor(ObTenantEntity tenant) {
        // Passing a null mode makes the builder fall back to the connection mode set in
        // ObSdkConfig.
        String superUser = tenant.getMode().getSuperUser();
        return createObAccessor(connectPropertiesBuilder.buildConnectProperties(tenant, superUser, null));
    }

    public ObAccessor createObAccessor(ConnectProperties connectProperties) {
        return ObAccessors.newObAccessor(connectProperties);
    }

    public StandbyAccessor createStandbyAccessor(Long tenantId) {
        // A fresh tenant accessor is created on each call and its standby view returned.
        return createObAccessor(tenantId).standby();
    }
}
