package com.veldevel.ocp.core.task.engine.constants;

import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Kinds of user schedule task, by the text stored as a task definition's task type.
 */
@Getter
@AllArgsConstructor
public enum ScheduleTaskType {
    /**
     * Runs a template on resources (tenants, databases or tables) named in its arguments.
     */
    RESOURCE_OPS_TASK("RESOURCE_OPS_TASK");

    private final String taskType;

    /**
     * An unknown task type is an illegal argument.
     */
    public static ScheduleTaskType fromTaskType(String taskType) {
        for (ScheduleTaskType type : values()) {
            if (type.taskType.equals(taskType)) {
                return type;
            }
        }
        ExceptionUtils.illegalArgs(false, "taskType");
        return null;
    }
}
