/*
 * A subtask that reads the target arbitration version and an arbitration service id from the task
 * context, then writes that version to the stored record of that service. It has no undo step, and
 * it declares that rollback is prohibited.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

public class UpdateArbitrationServiceVersionTask implements Subtask {
    @Override
    public String getName() {
        return "Update arbitration service version";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        String targetVersion =
            ContextUtils.getContextValue(ctx, ContextKey.TARGET_ARBITRATION_VERSION);
        Long arbitrationId = ContextUtils.getLongValue(ctx,
            ContextKey.ARBITRATION_SERVICE_ID, ContextKey.ARBITRATION_SERVICE_IDS);
        Beans.arbitrationDaoManager().updateArbitrationVersion(arbitrationId, targetVersion);
        return ctx;
    }

    /**
     * Leaves the context untouched, so the stored version keeps the value that run wrote.
     */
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
