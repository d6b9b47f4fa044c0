/*
 * Creates a service name for one tenant on its cluster and records it as VALID, or on rollback
 * deletes it and clears the record. The tenant is found through a McTenantKey stored as JSON in
 * the context, and operations go through an ObOperator for the tenant's cluster. The create and
 * delete calls come from ServiceNameTaskHandler, while updateServiceName saves the result in the
 * MC tenant record and in the tenant's OCP cluster, then publishes a cache refresh event.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.ObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.business.tenant.ServiceNameTaskHandler;

public class McCreateTenantServiceNameTask extends ServiceNameTaskHandler {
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
        // The tenant key arrives as JSON and is parsed into McTenantKey; its OCP cluster id and
        // tenant id select the MC tenant record.
        String mcTenantKeyJson = ContextUtils.get(ctx, ContextKey.MC_TENANT_KEY_ID, ContextKey.MC_TENANT_KEY_IDS);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
        String serviceName = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_NAME);

        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(mcTenantKey.getOcpClusterId(),
                mcTenantKey.getTenantId());
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        ObOperator obOperator = clusterOperatorFactory.createObOperator(mcObTenant.getClusterName());
        createServiceName(obOperator.tenant(), mcObTenant.getTenantName(), serviceName);
        // VALID is recorded only after createServiceName returns, so a failed create leaves the
        // stored status unchanged.
        updateServiceName(mcObTenant, serviceName, ServiceNameStatus.VALID);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String mcTenantKeyJson = ContextUtils.get(ctx, ContextKey.MC_TENANT_KEY_ID, ContextKey.MC_TENANT_KEY_IDS);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);

        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(mcTenantKey.getOcpClusterId(),
                mcTenantKey.getTenantId());
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        ObOperator obOperator = clusterOperatorFactory.createObOperator(mcObTenant.getClusterName());
        deleteServiceName(obOperator.tenant(), mcObTenant.getTenantName());
        // Passing null for both name and status clears the stored service name after the
        // cluster-side delete.
        updateServiceName(mcObTenant, null, null);
        return ctx;
    }

    /**
     * Changes the given tenant object, saves it through the leader manager, updates the tenant in
     * its own OCP cluster, then publishes a RefreshClusterCacheEvent by cluster name so cached
     * cluster data is reloaded with the new value.
     */
    public static void updateServiceName(McObTenant mcObTenant, String serviceName, ServiceNameStatus status) {

        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        ObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getObTenantOperationManager(mcObTenant.getOcpClusterId());

        mcObTenant.setServiceName(serviceName);
        mcObTenant.setServiceNameStatus(status);
        mcObTenantOperationManager.saveMcObTenant(mcObTenant);

        obTenantOperationManager.updateServiceName(mcObTenant.getTenantId(), serviceName, status);

        DistributedEventPublisher distributedEventPublisher =
                BeanUtils.getBean(DistributedEventPublisher.class);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(mcObTenant.getClusterName()));
    }

    /**
     * Both steps are single calls, so cancel does nothing.
     */
    @Override
    public void cancel() {

    }
}
