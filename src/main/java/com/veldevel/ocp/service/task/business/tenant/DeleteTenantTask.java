/*
 * Deletes the tenant whose id is in the context through tenantOperationService. Rollback changes
 * nothing and is marked as prohibited, so a deletion cannot be undone by rolling this subtask
 * back.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteTenantTask implements Subtask {
    @Override
    public String getName() {
        return "Delete tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // The tenant id is read from the TENANT_ID key only.
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);

        log.info("Deleting tenant id={}", tenantId);
        Beans.tenantOperationService().deleteTenant(tenantId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}
}
