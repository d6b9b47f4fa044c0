package com.veldevel.ocp.core.task.common;

import lombok.Getter;

/**
 * What the engine is doing with a task: running it forward, or undoing it after a failure.
 */
@Getter
public enum TaskOperation {
    EXECUTE("Execute"),
    ROLLBACK("Rollback");

    /**
     * Display word, put before the task name where the operation is named.
     */
    private final String value;

    TaskOperation(String value) {
        this.value = value;
    }
}
