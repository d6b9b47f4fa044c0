/*
 * Supplies CREATING as the target status to the parent status-update task, and makes retry rerun
 * run.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateArbitrationServiceTask extends UpdateArbitrationServiceStatusTask {

    @Override
    public String getName() {
        return "Prepare create arbitration service";
    }

    @Override
    public ArbitrationServiceStatus getTargetStatus(Context ctx) {
        return ArbitrationServiceStatus.CREATING;
    }

    @Override
    public Context retry(Context c) {
        return run(c);
    }

    /**
     * Undoing this step deletes the arbitration service record whose id is in
     * ARBITRATION_SERVICE_ID outright, rather than restoring an earlier status.
     */
    @Override
    public Context rollback(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        Beans.arbitrationDaoManager().deleteArbitrationService(arbitrationId);
        return ctx;
    }
}
