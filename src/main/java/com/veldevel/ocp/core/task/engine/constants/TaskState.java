package com.veldevel.ocp.core.task.engine.constants;

/**
 * State of a task instance or of one of its subtasks.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    /**
     * A subtask whose {@code paused()} is true, held until its task is resumed.
     */
    PAUSED,
    SUCCESSFUL,
    FAILED,
    ABORTED;

    /**
     * Whether the engine is done with it: SUCCESSFUL, FAILED or ABORTED.
     */
    public boolean isTerminateState() {
        return this == SUCCESSFUL || this == FAILED || this == ABORTED;
    }
}
