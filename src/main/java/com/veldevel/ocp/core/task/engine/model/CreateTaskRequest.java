/*
 * Carries the settings of a new schedule through the Lombok builder, and any field not set on the
 * builder stays null.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;

import java.time.temporal.ChronoUnit;

import lombok.Builder;
import lombok.Data;

/**
 * A new schedule (task definition); {@code status} is the state it starts in.
 */
@Data
@Builder
public class CreateTaskRequest {
    private String name;
    private Long creatorId;
    private Long groupId;
    private ScheduleType scheduleType;
    private String scheduleRule;
    private String scheduleStartTime;
    private String scheduleEndTime;
    private ChronoUnit scheduleDurationUnit;
    private String templateName;
    private String comments;
    private Argument arguments;
    /**
     * This is a primitive, so a builder that never sets it yields false, not null.
     */
    private boolean enable;
    private String taskType;
    private String executorBlockStrategy;
    private Integer maxConcurrency;
    private String expireStrategy;
    /**
     * Counted in scheduleDurationUnit, the same unit the schedule's expire check uses.
     */
    private Long expireTimeout;
    private TaskDefinitionStatus status;
}
