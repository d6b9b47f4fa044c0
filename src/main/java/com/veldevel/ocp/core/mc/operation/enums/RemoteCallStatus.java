package com.veldevel.ocp.core.mc.operation.enums;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

/**
 * Where a remote call stands, after the task it runs.
 */
public enum RemoteCallStatus {
    RUNNING,
    SUCCESSFUL,
    FAILED;

    public static RemoteCallStatus of(TaskState state) {
        if (state == TaskState.SUCCESSFUL) {
            return SUCCESSFUL;
        }
        return state.isTerminateState() ? FAILED : RUNNING;
    }

    public boolean isTerminated() {
        return this != RUNNING;
    }
}
