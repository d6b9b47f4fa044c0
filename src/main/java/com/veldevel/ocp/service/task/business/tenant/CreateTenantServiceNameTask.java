/*
 * Creates a tenant service name, records it as VALID in metadb, publishes an
 * UpdateServiceNameEvent and refreshes the cluster's config-server cache. The helpers
 * createServiceName, deleteServiceName and refreshConfigServerCache come from
 * ServiceNameTaskHandler. Rollback deletes the name and clears both the name and its status to
 * null in metadb and in the event.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.event.UpdateServiceNameEvent;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateTenantServiceNameTask extends ServiceNameTaskHandler {

    @Override
    public String getName() {
        return "Create tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // The tenant id is resolved from either the TENANT_ID or the TENANT_IDS context key.
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);
        createServiceName(tenantId, serviceName);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        tenantDaoManager.updateServiceName(tenantId, serviceName, ServiceNameStatus.VALID);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        BeanUtils.publishEvent(new UpdateServiceNameEvent(tenant, serviceName, ServiceNameStatus.VALID));
        // The cache refresh runs last, after metadb and the published event already carry the new
        // name.
        refreshConfigServerCache(tenant.getObCluster().getName());
        return ctx;
    }

    @Override
    public Context retry(Context c) {
        return run(c);
    }

    @Override
    public Context rollback(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        deleteServiceName(tenantId);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Null name and null status mark the tenant as having no service name.
        tenantDaoManager.updateServiceName(tenantId, null, null);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        BeanUtils.publishEvent(new UpdateServiceNameEvent(tenant, null, null));
        refreshConfigServerCache(tenant.getObCluster().getName());
        return ctx;
    }

    @Override
    public void cancel() {}

}
