/*
 * Derives an SOP execution's status from the statuses of its steps, changing the entity only in
 * memory. Each method returns whether the entity changed, so callers know when to save it. FAILED
 * and COMPLETED are terminal, and neither method moves an execution out of them.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;

import java.time.OffsetDateTime;
import java.util.List;

public final class SopExecutionStatusUpdater {

    private SopExecutionStatusUpdater() {
    }

    public static boolean tryMarkFailed(SopExecutionEntity execution, List<SopStepExecutionEntity> steps) {
        // Marks the execution FAILED with a finish time, but only when it is not already terminal
        // and no step is still RUNNING.
        if (isTerminal(execution.getStatus())) {
            return false;
        }
        if (hasRunning(steps)) {
            return false;
        }
        execution.setStatus(SopExecutionStatus.FAILED);
        execution.setFinishTime(OffsetDateTime.now());
        return true;
    }

    public static boolean recompute(SopExecutionEntity execution, List<SopStepExecutionEntity> steps,
            boolean hasReadyAwaitingConfirm) {
        if (isTerminal(execution.getStatus())) {
            return false;
        }
        boolean anyFailed = false;
        boolean anyRunning = false;
        // An empty step list never counts as all successful, so with no steps only the
        // awaiting-confirm flag can change the status.
        boolean allSuccessful = !steps.isEmpty();
        for (SopStepExecutionEntity s : steps) {
            SopStepStatus st = s.getStatus();
            if (st == SopStepStatus.FAILED) {
                anyFailed = true;
                allSuccessful = false;
            } else if (st == SopStepStatus.RUNNING) {
                anyRunning = true;
                allSuccessful = false;
            } else if (st != SopStepStatus.SUCCESSFUL) {
                allSuccessful = false;
            }
        }
        SopExecutionStatus target;
        OffsetDateTime finishTime = null;
        // Failure wins only once nothing is running. Steps FAILED and RUNNING give RUNNING, while
        // FAILED and SUCCESSFUL give FAILED.
        if (anyFailed && !anyRunning) {
            target = SopExecutionStatus.FAILED;
            finishTime = OffsetDateTime.now();
        } else if (allSuccessful) {
            target = SopExecutionStatus.COMPLETED;
            finishTime = OffsetDateTime.now();
        } else if (anyRunning) {
            target = SopExecutionStatus.RUNNING;
        } else if (hasReadyAwaitingConfirm) {
            target = SopExecutionStatus.WAITING_CONFIRM;
        } else {
            // No rule applies, for example when pending steps exist and none is ready to confirm,
            // so the status is left as it is.
            return false;
        }
        // An unchanged target returns false so that nothing is saved. A finish time is set only
        // for the two terminal targets.
        if (target == execution.getStatus()) {
            return false;
        }
        execution.setStatus(target);
        if (finishTime != null) {
            execution.setFinishTime(finishTime);
        }
        return true;
    }

    private static boolean hasRunning(List<SopStepExecutionEntity> steps) {
        for (SopStepExecutionEntity s : steps) {
            if (s.getStatus() == SopStepStatus.RUNNING) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTerminal(SopExecutionStatus s) {
        return s == SopExecutionStatus.FAILED || s == SopExecutionStatus.COMPLETED;
    }
}
