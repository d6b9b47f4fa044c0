/*
 * Clears the primary link of a standby tenant in the metadb only; nothing is changed in the
 * cluster. run stores the old primary's id in the context before clearing the link, and rollback
 * uses that id to look the primary up again and restore the link. When no id was stored, rollback
 * leaves the tenant as it is.
 */
package com.veldevel.ocp.obops.tenant.task;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;

import lombok.extern.slf4j.Slf4j;

/**
 * Takes the standby tenant in TENANT_ID out of its primary's standby relation; the primary it had
 * goes to PRIMARY_TENANT_ID, from where rollback links it again.
 */
@Slf4j
public class DisconnectStandbyTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Disconnect standby tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        Long tenantId = ContextUtils.getContextLongValue(context, ContextKey.TENANT_ID);
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);
        // A tenant without a primary is left unchanged and PRIMARY_TENANT_ID is not set, so
        // rollback does nothing. The log line is still written.
        if (tenant.getPrimaryTenant() != null) {
            // The id must be put before the link is cleared, because afterwards the entity no
            // longer knows its primary.
            context.put(ContextKey.PRIMARY_TENANT_ID, tenant.getPrimaryTenant().getId());
            tenant.setPrimaryTenant(null);
            tenantDaoManager.saveTenant(tenant);
        }
        log.info("Standby tenant {} disconnected from its primary", tenant.getName());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        if (context.contains(ContextKey.PRIMARY_TENANT_ID)) {
            TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(
                    ContextUtils.getContextLongValue(context, ContextKey.TENANT_ID));
            tenant.setPrimaryTenant(tenantDaoManager.nullSafeGetTenant(
                    ContextUtils.getContextLongValue(context, ContextKey.PRIMARY_TENANT_ID)));
            tenantDaoManager.saveTenant(tenant);
        }
        return context;
    }

    @Override
    public void cancel() {
    }
}
