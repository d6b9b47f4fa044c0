/*
 * Turns an execution and its step records into detail views. toExecutionDetailVO first loads, in
 * one repository query, the task instance ids of all given steps grouped by step id, then maps
 * each step through toStepExecutionVO with its ids, or an empty list when it has none. Step
 * parameters stored as JSON text are parsed into maps with the shared ObjectMapper. Steps keep the
 * order of the given list, and totalSteps is that list's size.
 */
package com.veldevel.ocp.service.sop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepTaskInstanceEntity;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.repository.SopStepTaskInstanceRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the execution detail that the task and step services return, moved out of
 * SopTaskServiceImpl so that both build it one way.
 */
@Component
class SopExecutionDetailAssembler {

    @Autowired
    private SopStepTaskInstanceRepository sopStepTaskInstanceRepository;

    @Autowired
    private ObjectMapper objectMapper;

    SopExecutionDetailVO toExecutionDetailVO(
        SopExecutionEntity execution, List<SopStepExecutionEntity> steps) {
        // Loading all ids up front costs one query for the whole execution instead of one per
        // step.
        Map<Long, List<Long>> taskInstanceIdsByStepId = loadTaskInstanceIdsByStepId(steps);
        // Here the display status is always the raw status.
        return SopExecutionDetailVO.builder()
            .id(execution.getId())
            .sopTaskId(execution.getSopTaskId())
            .status(execution.getStatus().name())
            .displayStatus(execution.getStatus().name())
            .currentStepIndex(execution.getCurrentStepIndex())
            .totalSteps(steps.size())
            .executor(execution.getExecutor())
            .startTime(execution.getStartTime())
            .finishTime(execution.getFinishTime())
            .steps(steps.stream()
                .map(step -> toStepExecutionVO(step,
                    taskInstanceIdsByStepId.getOrDefault(step.getId(), Collections.emptyList())))
                .collect(Collectors.toList()))
            .build();
    }

    private Map<Long, List<Long>> loadTaskInstanceIdsByStepId(List<SopStepExecutionEntity> steps) {
        // Without steps, the instance lookup is skipped, avoiding an empty IN list.
        if (steps.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Long> stepIds = steps.stream()
            .map(SopStepExecutionEntity::getId)
            .collect(Collectors.toList());
        // Steps with no task instances get no key in the map, which is why the caller uses
        // getOrDefault; each step's ids keep the order the repository returns them in.
        return sopStepTaskInstanceRepository.findBySopStepExecutionIdIn(stepIds).stream()
            .collect(Collectors.groupingBy(SopStepTaskInstanceEntity::getSopStepExecutionId,
                Collectors.mapping(SopStepTaskInstanceEntity::getTaskInstanceId, Collectors.toList())));
    }

    /**
     * Package-private, so other classes in this package can map one step with ids they supply; the
     * step's status must be non-null since name() is called on it.
     */
    SopStepExecutionVO toStepExecutionVO(SopStepExecutionEntity e, List<Long> taskInstanceIds) {
        return SopStepExecutionVO.builder()
            .stepIndex(e.getStepIndex())
            .stepKey(e.getStepKey())
            .stepName(e.getStepName())
            .status(e.getStatus().name())
            .autoRun(e.getAutoRun())
            .stepParam(readStepParam(e.getStepParam()))
            .taskInstanceIds(taskInstanceIds)
            .retryCount(e.getRetryCount())
            .errorMessage(e.getErrorMessage())
            .startTime(e.getStartTime())
            .finishTime(e.getFinishTime())
            .build();
    }

    private Map<String, Object> readStepParam(String json) {
        // Unlike SopTaskServiceImpl.readMap, a null or empty value gives null, and a blank but non-empty string is
        // still parsed.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // The anonymous TypeReference keeps the generic type so Jackson builds a map of String
            // to Object, with nested objects coming back as maps and lists.
            return objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON, surfaces as an unchecked exception
            // wrapping the cause, so one bad step parameter fails the whole detail build.
            throw new RuntimeException(e);
        }
    }
}
