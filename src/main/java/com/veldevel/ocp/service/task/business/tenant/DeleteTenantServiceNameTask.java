/*
 * Deletes a tenant's service name, clears it in metadb, publishes an UpdateServiceNameEvent and
 * refreshes the cluster's config-server cache. When the context marks a service-name modification,
 * the delete is skipped if the tenant already has the target name. Rollback recreates the old name
 * from the context, and it stores that name with a status computed from the tenant rather than a
 * fixed one.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.event.UpdateServiceNameEvent;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteTenantServiceNameTask extends ServiceNameTaskHandler {
    @Override
    public String getName() {
        return "Delete tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // A skipped delete returns before metadb, events or the cache are touched.
        if (!needDeleteServiceName(ctx, tenant)) {
            log.info("Tenant {} no need to delete service name, just skip", tenant.getName());
            return ctx;
        }
        deleteServiceName(tenantId);
        tenantDaoManager.updateServiceName(tenantId, null, null);
        BeanUtils.publishEvent(new UpdateServiceNameEvent(tenant, null, null));
        refreshConfigServerCache(tenant.getObCluster().getName());
        return ctx;
    }

    /**
     * Returns true when the scenario flag is missing or does not parse as true, since
     * Boolean.parseBoolean ignores case and treats anything else as false. Otherwise it reads the
     * tenant's live service name through a system operator for the tenant's cluster. It deletes
     * only when a name exists and differs, ignoring case, from SERVICE_NAME: a current "svc_a"
     * against a target "SVC_A" gives false, and no current name also gives false.
     */
    private boolean needDeleteServiceName(Context ctx, ObTenantEntity tenant) {
        String sNameScenario = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME_MODIFY_SCENARIO);
        if (StringUtils.isEmpty(sNameScenario) || !Boolean.parseBoolean(sNameScenario)) {
            return true;
        }
        String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);
        TenantOperator tenantOperator = Beans.systemObOperatorFactory().createTenantOperator(tenant.getClusterId());
        TenantServiceName currentServiceName = tenantOperator.getTenant(tenant.getObTenantId()).getServiceName();
        return currentServiceName != null && !currentServiceName.getServiceName().equalsIgnoreCase(serviceName);
    }

    @Override
    public Context retry(Context ctx) {
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        String oldServiceName = ContextUtils.getContextValue(ctx, ContextKey.OLD_SERVICE_NAME);
        // Without OLD_SERVICE_NAME there is nothing to restore, so rollback only warns and leaves
        // the tenant without a service name.
        if (StringUtils.isEmpty(oldServiceName)) {
            log.warn("Old service name not found in task context.");
            return ctx;
        }
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        createServiceName(tenantId, oldServiceName);
        // The restored name's status is computed by analyzeTenantServiceNameStatus instead of
        // being assumed VALID.
        ServiceNameStatus serviceNameStatus = tenantDaoManager.analyzeTenantServiceNameStatus(tenant, oldServiceName);
        tenantDaoManager.updateServiceName(tenantId, oldServiceName, serviceNameStatus);
        BeanUtils.publishEvent(new UpdateServiceNameEvent(tenant, oldServiceName, serviceNameStatus));
        refreshConfigServerCache(tenant.getObCluster().getName());
        return ctx;
    }

    @Override
    public void cancel() {}
}
