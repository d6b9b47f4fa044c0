/*
 * Subtask that uninstalls one arbitration service, whose id it reads from ARBITRATION_SERVICE_ID,
 * by handing it to the arbitration operation handler.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UninstallArbitrationServiceTask implements Subtask {

    @Override
    public String getName() {
        return "Uninstall arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        // This is 60 * 60 = 3600, the largest default timeout among these arbitration subtasks.
        return 60 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        Beans.arbitrationOperationHandler().uninstallArbitrationService(arbitrationId);
        return ctx;
    }

    /**
     * Nothing is undone here, and prohibitRollback below returns true as well.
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
    public void cancel() {

    }

}
