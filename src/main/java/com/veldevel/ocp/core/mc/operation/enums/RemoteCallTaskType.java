package com.veldevel.ocp.core.mc.operation.enums;

/**
 * What the executor of a remote call runs: a whole task.
 */
public enum RemoteCallTaskType {
    TASK
}
