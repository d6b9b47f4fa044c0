package com.veldevel.ocp.core.task.common;

/**
 * The last operation the engine performed on a subtask.
 */
public enum SubtaskOperation {
    EXECUTE,
    RETRY,
    ROLLBACK
}
