/*
 * Marks a tenant's service name INVALID in two stores: the tenant entity on its own OCP cluster,
 * then the multi-cluster tenant record. After the multi-cluster update it publishes a cache
 * refresh event for the tenant's cluster. The per-cluster step is best-effort: if its manager
 * cannot be built, a warning is logged and the multi-cluster step still runs. Rollback is
 * prohibited and does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.lang.function.Safety;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.ObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McInvalidTenantServiceNameTask implements Subtask {

    @Override
    public String getName() {
        return "Invalid tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        String tenantKeyJson = ContextUtils.getContextParallelValue(ctx, ContextKey.INVALID_SERVICE_NAME_MC_TENANT_KEYS);
        // The key is read with getContextParallelValue from the
        // INVALID_SERVICE_NAME_MC_TENANT_KEYS entry and parsed as JSON for a McTenantKey holding
        // the OCP cluster id and tenant id.
        McTenantKey tenantKey = JsonUtils.fromJson(tenantKeyJson, McTenantKey.class);
        // Invalid ObTenant service name if tenant belongs to current cluster, may failed to build ob operator
        ObTenantOperationManager obTenantOperationManager =
                Safety.safeExecute(() -> OcpMultiClusterOperationManagers.getObTenantOperationManager(
                        tenantKey.getOcpClusterId())).orElse(null);
        // Safety.safeExecute turns a failure to build the manager into an empty result. A null
        // here therefore skips only the per-cluster update.
        if (obTenantOperationManager != null) {
            ObTenantEntity tenant = obTenantOperationManager.getObTenant(tenantKey.getTenantId());
            if (StringUtils.isEmpty(tenant.getServiceName())) {
                log.info("Tenant {} has no service name, just skip", tenant.getName());
                // Returning here also skips the multi-cluster update and the refresh event, even
                // if the multi-cluster record still holds a name.
                return ctx;
            }
            log.info("Invalid service name {} for tenant {}", tenant.getServiceName(), tenant.getName());
            // The existing name is written back unchanged, so only the status moves to INVALID.
            obTenantOperationManager.updateServiceName(tenantKey.getTenantId(), tenant.getServiceName(),
                    ServiceNameStatus.INVALID);
        } else {
            log.warn("Failed to build ob tenant operation for tenant {}", tenantKey);
        }

        // Invalid McObTenant service name and publish cluster cache refresh event
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(tenantKey.getOcpClusterId(),
                tenantKey.getTenantId());
        // A tenant with no service name in the multi-cluster record ends the task without
        // publishing a refresh event.
        if (StringUtils.isEmpty(mcObTenant.getServiceName())) {
            log.info("Tenant {} has no service name, just skip", mcObTenant.getTenantName());
            return ctx;
        }
        mcObTenantOperationManager.updateServiceName(tenantKey.getOcpClusterId(), tenantKey.getTenantId(),
                mcObTenant.getServiceName(), ServiceNameStatus.INVALID);
        DistributedEventManager eventManager = BeanUtils.getBean(DistributedEventManager.class);
        // The event is published only after the multi-cluster record is updated, and it is keyed
        // by the tenant's cluster name.
        eventManager.publishEvent(new RefreshClusterCacheEvent(mcObTenant.getClusterName()));
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // DO nothing
    }
}
