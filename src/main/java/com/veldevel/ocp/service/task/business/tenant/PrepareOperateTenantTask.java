/*
 * Reverts the status of the tenants in an operation back to NORMAL on rollback; running it changes
 * nothing. The TENANT_IDS list is used when present, otherwise the single TENANT_ID.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareOperateTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare operate tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // When both keys exist, the list wins and TENANT_ID is ignored.
        if (ctx.containsList(ContextKey.TENANT_IDS)) {
            List<Long> tenantIds = ContextUtils.getContextLongList(ctx, ContextKey.TENANT_IDS);
            log.info("Update tenants {} status to NORMAL", tenantIds);
            // All listed tenants are updated in one batch call rather than one update per id.
            Beans.tenantDaoManager().batchUpdateTenantStatus(tenantIds, TenantStatus.NORMAL);
            log.info("Success to update tenants {} status to NORMAL", tenantIds);
        } else {
            // Without the list, TENANT_ID must be present for this single-tenant update.
            Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
            log.info("Update tenant {} status to NORMAL", tenantId);
            Beans.tenantDaoManager().updateStatus(tenantId, TenantStatus.NORMAL);
            log.info("Success to update tenant {} status to NORMAL", tenantId);
        }

        return ctx;
    }

    @Override
    public void cancel() {}
}
