/*
 * Decides whether a pending step may start, based on user-movable regions defined in the step
 * configs and on the state of the nearest earlier step.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.template.SopStepConfig;

import java.util.List;
import java.util.Map;

final class SopStepReadiness {

    private SopStepReadiness() {
    }

    static boolean isReady(SopStepExecutionEntity step, List<SopStepExecutionEntity> allSteps,
            Map<Integer, SopStepConfig> configByIndex) {
        // A user-movable config owns the region from its own index through maxStepIndex. A step
        // after that region waits until the owner and every step in the region have succeeded. For
        // example, a config at index 2 with max 4 blocks step 5 until steps 2, 3 and 4 succeed,
        // but it does not constrain step 4.
        for (SopStepConfig config : configByIndex.values()) {
            if (Boolean.FALSE.equals(config.getEnabled()) || !config.isUserMovable()
                    || config.getMaxStepIndex() == null
                    || config.getMaxStepIndex() >= step.getStepIndex()) {
                continue;
            }
            SopStepExecutionEntity owner = findByStepIndex(allSteps, config.getStepIndex());
            if (owner == null || owner.getStatus() != SopStepStatus.SUCCESSFUL) {
                return false;
            }
            for (SopStepExecutionEntity inRegion : allSteps) {
                if (inRegion.getStepIndex() != null
                        && inRegion.getStepIndex() > config.getStepIndex()
                        && inRegion.getStepIndex() <= config.getMaxStepIndex()
                        && inRegion.getStatus() != SopStepStatus.SUCCESSFUL) {
                    return false;
                }
            }
        }

        // The nearest lower-indexed step must be successful, or RUNNING with a config that does
        // not block the next step. A running predecessor without a config blocks. The lowest step
        // has no predecessor and passes this check.
        SopStepExecutionEntity previous = findPrevious(allSteps, step.getStepIndex());
        if (previous != null && previous.getStatus() != SopStepStatus.SUCCESSFUL) {
            if (previous.getStatus() == SopStepStatus.RUNNING) {
                SopStepConfig previousConfig = configByIndex.get(previous.getStepIndex());
                return previousConfig != null && !previousConfig.isBlockNext();
            }
            return false;
        }
        return true;
    }

    private static SopStepExecutionEntity findByStepIndex(List<SopStepExecutionEntity> steps, int stepIndex) {
        for (SopStepExecutionEntity step : steps) {
            if (step.getStepIndex() != null && step.getStepIndex() == stepIndex) {
                return step;
            }
        }
        return null;
    }

    /**
     * Finds the highest step index below the given one, whatever the list order.
     */
    private static SopStepExecutionEntity findPrevious(List<SopStepExecutionEntity> steps, int stepIndex) {
        SopStepExecutionEntity previous = null;
        for (SopStepExecutionEntity step : steps) {
            if (step.getStepIndex() != null && step.getStepIndex() < stepIndex) {
                if (previous == null || step.getStepIndex() > previous.getStepIndex()) {
                    previous = step;
                }
            }
        }
        return previous;
    }
}
