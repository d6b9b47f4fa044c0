/*
 * Marks one tenant's service name as INVALID in the metadata store and then asks the cluster to
 * refresh its cached config. The tenant id comes from the parallel value of
 * INVALID_SERVICE_NAME_TENANT_IDS. Tenants without a service name are skipped, with no update and
 * no event.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InvalidTenantServiceNameTask implements Subtask {

    @Override
    public String getName() {
        return "Invalid tenant service name";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    /**
     * Rollback is prohibited and rollback itself is a no-op, so the INVALID status is never
     * reverted by this subtask.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextParallelLongValue(ctx, ContextKey.INVALID_SERVICE_NAME_TENANT_IDS);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // A null or empty service name ends the run early, so nothing is written and no refresh
        // event is sent.
        if (StringUtils.isEmpty(tenant.getServiceName())) {
            log.info("Tenant {} has no service name, just skip", tenant.getName());
            return ctx;
        }
        log.info("Invalid service name {} for tenant {}", tenant.getServiceName(), tenant.getName());
        // The existing name is passed back unchanged; only its status moves to INVALID.
        tenantDaoManager.updateServiceName(tenantId, tenant.getServiceName(), ServiceNameStatus.INVALID);
        DistributedEventPublisher eventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        // The refresh is keyed by the tenant's cluster name and is published only after the status
        // update has returned without error.
        eventPublisher.publishEvent(new RefreshClusterCacheEvent(tenant.getObCluster().getName()));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
