/*
 * Removes a tenant's service name from its cluster in multi-cluster mode, and puts it back on
 * rollback. Both run and rollback first read the old service name from the task context and stop
 * early when it is empty. They then load the tenant from a JSON tenant key through the leader
 * tenant operation manager and build an operator for the tenant's cluster. run can skip the
 * deletion in the modify scenario; otherwise it deletes the name on the cluster and then passes a
 * null name and status to McCreateTenantServiceNameTask.updateServiceName. rollback recreates the
 * old name, recomputes its status through the leader manager, and records the name with that
 * status.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantServiceName;
import com.veldevel.ocp.service.task.business.tenant.ServiceNameTaskHandler;

import lombok.extern.slf4j.Slf4j;

/**
 * Service-name task that reuses the deleteServiceName and createServiceName helpers inherited from
 * ServiceNameTaskHandler, with the tenant located through multi-cluster managers.
 */
@Slf4j
public class McDeleteTenantServiceNameTask extends ServiceNameTaskHandler {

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
        String oldServiceName = ContextUtils.getContextValue(ctx, ContextKey.OLD_SERVICE_NAME);
        // An absent or empty old service name ends the task before any operator is built, so
        // neither the cluster nor the multi-cluster record is touched; rollback applies the same
        // guard.
        if (StringUtils.isEmpty(oldServiceName)) {
            log.warn("Old service name not found in task context.");
            return ctx;
        }
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        McObTenant mcObTenant = getMcObTenant(ctx);
        ObOperator obOperator = clusterOperatorFactory.createObOperator(mcObTenant.getClusterName());
        if (!needDeleteServiceName(ctx, mcObTenant, obOperator.tenant())) {
            log.info("Tenant {} no need to delete service name, just skip", mcObTenant.getTenantName());
            return ctx;
        }
        deleteServiceName(obOperator.tenant(), mcObTenant.getTenantName());
        // The record is updated only after deleteServiceName returns, so if the deletion throws,
        // the multi-cluster record keeps its previous name.
        McCreateTenantServiceNameTask.updateServiceName(mcObTenant, null, null);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String oldServiceName = ContextUtils.getContextValue(ctx, ContextKey.OLD_SERVICE_NAME);
        if (StringUtils.isEmpty(oldServiceName)) {
            log.warn("Old service name not found in task context.");
            return ctx;
        }
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        McObTenant mcObTenant = getMcObTenant(ctx);
        ObOperator obOperator = clusterOperatorFactory.createObOperator(mcObTenant.getClusterName());
        // The name is recreated before its status is analyzed, so the status reflects the cluster
        // after the restore rather than an assumed value.
        createServiceName(obOperator.tenant(), mcObTenant.getTenantName(), oldServiceName);
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        ServiceNameStatus status = mcObTenantOperationManager.analyzeTenantServiceNameStatus(mcObTenant.getClusterName(),
                mcObTenant.getTenantId(), mcObTenant.getRole(), oldServiceName);
        McCreateTenantServiceNameTask.updateServiceName(mcObTenant, oldServiceName, status);
        return ctx;
    }

    private McObTenant getMcObTenant(Context ctx) {
        // The value is JSON for a McTenantKey, whose OCP cluster id and tenant id select the
        // tenant on the leader manager.
        String mcTenantKeyJson = ContextUtils.get(ctx, ContextKey.MC_TENANT_KEY_ID, ContextKey.MC_TENANT_KEY_IDS);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        return mcObTenantOperationManager.getMcObTenant(mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId());
    }

    private boolean needDeleteServiceName(Context ctx, McObTenant mcObTenant, TenantOperator tenantOperator) {
        String modifyScenario = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME_MODIFY_SCENARIO);
        // In the modify scenario, only delete when the current service name differs from the new one
        if (!StringUtils.isEmpty(modifyScenario) && Boolean.parseBoolean(modifyScenario)) {
            String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);
            TenantServiceName currentServiceName = tenantOperator.getTenant(mcObTenant.getObTenantId()).getServiceName();
            // Example: a current name SVC_A and a new name svc_a compare equal ignoring case, so
            // nothing is deleted; a tenant with no current name also returns false. Outside the
            // modify scenario, including a scenario value of "false", deletion goes ahead.
            return currentServiceName != null && !currentServiceName.getServiceName().equalsIgnoreCase(serviceName);
        }
        return true;
    }

    @Override
    public void cancel() {
        // DO nothing
    }
}
