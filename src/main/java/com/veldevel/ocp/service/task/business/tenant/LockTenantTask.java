/*
 * Locks the tenant named by TENANT_ID through the tenant operation service. Rollback is prohibited
 * and does nothing, so the lock is not undone by this subtask.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LockTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Lock tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);

        log.info("Locking tenant id={}", tenantId);
        // Any exception from the lock call propagates and fails the subtask.
        Beans.tenantOperationService().lockTenant(tenantId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
