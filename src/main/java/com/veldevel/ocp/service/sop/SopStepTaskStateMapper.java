/*
 * Maps a task instance's state and operation to the success, failure and finished checks used when
 * polling running SOP steps.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.service.task.model.TaskInstanceStateInfo;

final class SopStepTaskStateMapper {

    private SopStepTaskStateMapper() {
    }

    /**
     * A SUCCESSFUL state reached by a ROLLBACK operation does not count as success.
     */
    static boolean isSuccessful(TaskInstanceStateInfo stateInfo) {
        return stateInfo != null && stateInfo.getState() == TaskState.SUCCESSFUL
                && stateInfo.getOperation() != TaskOperation.ROLLBACK;
    }

    /**
     * FAILED, ABORTED, or SUCCESSFUL through a rollback count as failure. A null state info is
     * never a failure.
     */
    static boolean isFailed(TaskInstanceStateInfo stateInfo) {
        if (stateInfo == null) {
            return false;
        }
        return stateInfo.getState() == TaskState.FAILED
                || stateInfo.getState() == TaskState.ABORTED
                || stateInfo.getState() == TaskState.SUCCESSFUL && stateInfo.getOperation() == TaskOperation.ROLLBACK;
    }

    /**
     * Finished covers the three terminal states whatever the operation, so a rolled-back success
     * is both finished and failed.
     */
    static boolean isFinished(TaskInstanceStateInfo stateInfo) {
        return stateInfo != null && (stateInfo.getState() == TaskState.SUCCESSFUL
                || stateInfo.getState() == TaskState.FAILED
                || stateInfo.getState() == TaskState.ABORTED);
    }

    /**
     * Produces text such as SUCCESSFUL(ROLLBACK), or just FAILED when there is no operation. The
     * worker calls it only after isFailed returned true, so stateInfo is non-null there.
     */
    static String describe(TaskInstanceStateInfo stateInfo) {
        return stateInfo.getState() + (stateInfo.getOperation() == null ? "" : "(" + stateInfo.getOperation() + ")");
    }
}
