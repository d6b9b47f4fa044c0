/*
 * Subtask that moves one arbitration service's stored status to a target and, on rollback, back to
 * the status it had before. Both statuses come from the context as enum names. run writes
 * TARGET_ARBITRATION_STATUS and rollback writes FORMER_ARBITRATION_STATUS, each through
 * ArbitrationDaoManager.updateArbitrationStatus for the same service id.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateArbitrationServiceStatusTask implements Subtask {

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored name matches no
     * ArbitrationServiceStatus constant, and NullPointerException when the value read is null.
     * getTargetStatus below behaves the same way.
     */
    public ArbitrationServiceStatus getFormerStatus(Context ctx) {
        return ArbitrationServiceStatus.valueOf(
                ctx.get(ContextKey.FORMER_ARBITRATION_STATUS));
    }

    public ArbitrationServiceStatus getTargetStatus(Context ctx) {
        return ArbitrationServiceStatus.valueOf(
                ctx.get(ContextKey.TARGET_ARBITRATION_STATUS));
    }

    @Override
    public String getName() {
        return "Update arbitration service status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        ArbitrationServiceStatus targetStatus = getTargetStatus(ctx);
        // The id is read from ARBITRATION_SERVICE_ID or ARBITRATION_SERVICE_IDS, and rollback
        // reads it the same way, so both act on one service.
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        log.info("Begin to update arbitration service {} status to {}",
                arbitrationId, targetStatus);
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        arbitrationDaoManager.updateArbitrationStatus(arbitrationId, targetStatus);
        return ctx;
    }

    /**
     * The former status is restored by the same write path as run. If FORMER_ARBITRATION_STATUS
     * cannot be parsed, getFormerStatus fails before anything is written.
     */
    @Override
    public Context rollback(Context ctx) {
        ArbitrationServiceStatus formerStatus = getFormerStatus(ctx);
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        log.info("Begin to rollback arbitration service {} status to {}",
                arbitrationId, formerStatus);
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        arbitrationDaoManager.updateArbitrationStatus(arbitrationId, formerStatus);
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
