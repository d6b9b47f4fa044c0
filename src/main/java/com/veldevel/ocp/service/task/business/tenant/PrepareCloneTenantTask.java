/*
 * Prepares a clone tenant task; running it only records NORMAL as the target tenant status.
 * Rollback deletes the clone tenant's metadata record and returns the source tenant's status to
 * NORMAL.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCloneTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare clone tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        // The status is stored as the enum's string form under TARGET_TENANT_STATUS.
        c.put(ContextKey.TARGET_TENANT_STATUS, TenantStatus.NORMAL.toString());
        return c;
    }

    @Override
    public Context rollback(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        // A failed delete is logged and swallowed, so the source tenant status is still reset
        // below.
        try {
            tenantDaoManager.deleteTenant(tenantId);
        } catch (Exception exception) {
            log.warn("delete tenant failed, tenantId={}", tenantId, exception);
        }
        Long sourceTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.SOURCE_TENANT_ID);
        // Unlike the delete, a failure here is not caught and fails the rollback.
        tenantDaoManager.updateStatus(sourceTenantId, TenantStatus.NORMAL);
        return ctx;
    }

    @Override
    public void cancel() {}
}
