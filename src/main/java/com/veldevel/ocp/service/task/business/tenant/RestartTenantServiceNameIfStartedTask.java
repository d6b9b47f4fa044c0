/*
 * Task step that restarts the service name of the tenant named in the context, but only when it is
 * already started. All checks and the wait are delegated to the shared handler, and rollback
 * returns the context untouched.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

public class RestartTenantServiceNameIfStartedTask extends ServiceNameTaskHandler {
    @Override
    public String getName() {
        return "Restart tenant service name if started";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.TENANT_IDS);
        restartServiceNameIfStarted(tenantId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
