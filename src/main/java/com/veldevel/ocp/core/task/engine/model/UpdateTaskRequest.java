/*
 * Carries the changed settings of an existing schedule through the Lombok builder. Unlike a new
 * schedule's request, it holds no creator, group, enable flag or status.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

import java.time.temporal.ChronoUnit;

import lombok.Builder;
import lombok.Data;

/**
 * The new settings of schedule {@code taskId}; its state is changed apart from this.
 */
@Data
@Builder
public class UpdateTaskRequest {
    /**
     * Picks the schedule to change; the other fields are its new values.
     */
    private Long taskId;
    private String name;
    private ScheduleType scheduleType;
    private String scheduleRule;
    private String scheduleStartTime;
    private String scheduleEndTime;
    private ChronoUnit scheduleDurationUnit;
    private String templateName;
    private Argument arguments;
    private String taskType;
    private String executorBlockStrategy;
    private Integer maxConcurrency;
    private String expireStrategy;
    private Long expireTimeout;
    private String comments;
}
