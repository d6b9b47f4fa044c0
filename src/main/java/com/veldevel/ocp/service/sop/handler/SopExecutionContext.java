package com.veldevel.ocp.service.sop.handler;

import com.veldevel.ocp.service.sop.enums.SopType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * What a step handler sees: the task's target params (with the step's own params laid over them),
 * and the execution context that steps share, where a step leaves what later steps read.
 */
@Getter
public class SopExecutionContext {

    private final SopType sopType;
    private final Long executionId;
    private final Integer stepIndex;
    private final String stepKey;
    private final Map<String, Object> targetParam;
    private final Map<String, Object> context;
    private final List<Long> submittedTaskInstanceIds = new ArrayList<>();

    public SopExecutionContext(SopType sopType, Long executionId, Integer stepIndex, String stepKey,
            Map<String, Object> targetParam, Map<String, Object> context) {
        this.sopType = sopType;
        this.executionId = executionId;
        this.stepIndex = stepIndex;
        this.stepKey = stepKey;
        this.targetParam = targetParam;
        this.context = context;
    }

    public Object get(String key) {
        return context.get(key);
    }

    public void put(String key, Object value) {
        context.put(key, value);
    }

    /**
     * Notes a task the step has submitted, so it is linked to the step even when the step fails
     * afterwards.
     */
    public void recordSubmittedTaskInstance(Long taskInstanceId) {
        if (taskInstanceId != null && !submittedTaskInstanceIds.contains(taskInstanceId)) {
            submittedTaskInstanceIds.add(taskInstanceId);
        }
    }
}
