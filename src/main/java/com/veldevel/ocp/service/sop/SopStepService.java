/*
 * Operations on SOP executions and their steps. The monitor worker calls only dispatchStep, under
 * a user security context it sets, and afterStepSucceeded.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.param.ExecuteNextStepParam;
import com.veldevel.ocp.service.sop.param.UpdateExecutionStepParam;

public interface SopStepService {

    SopExecutionDetailVO getSopExecution(Long executionId);

    SopExecutionDetailVO start(Long executionId);

    SopExecutionDetailVO executeNextStep(Long executionId, ExecuteNextStepParam param);

    SopExecutionDetailVO retryExecution(Long executionId);

    SopExecutionDetailVO retryFailedStep(Long executionId, Integer stepIndex);

    SopStepExecutionVO updateExecutionStep(Long executionId, Integer stepIndex, UpdateExecutionStepParam param);

    void dispatchStep(Long executionId, Integer stepIndex);

    /**
     * The worker calls this while the step is still RUNNING, and saves the step as SUCCESSFUL only
     * after it returns.
     */
    void afterStepSucceeded(Long executionId, Integer stepIndex);
}
