/*
 * Immutable pair of a task's state and operation, both final and set only through the constructor,
 * which stores each value as given without null checks.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

/**
 * Overall information of task instance state.
 */
public class TaskInstanceStateInfo {
    private final TaskState state;
    private final TaskOperation operation;

    public TaskInstanceStateInfo(TaskState state, TaskOperation operation) {
        this.state = state;
        this.operation = operation;
    }

    public TaskState getState() {
        return state;
    }

    public TaskOperation getOperation() {
        return operation;
    }
}
