package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

/**
 * The tenants of one management instance, read from its metadb.
 */
public class ObTenantOperationManager {

    public String getObTenantPrimaryZone(Long clusterId, String tenantName) {
        ObTenantEntity tenant = BeanUtils.getBean(TenantDaoManager.class).nullSafeGetTenant(clusterId, tenantName);
        return tenant.getPrimaryZone();
    }
}
