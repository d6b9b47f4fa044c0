package com.veldevel.ocp.core.task.engine.constants;

/**
 * State of a schedule (task definition): NORMAL ones fire, DISABLED ones are kept but do not,
 * DELETED ones are logically deleted (their past runs still list).
 */
public enum TaskDefinitionStatus {
    NORMAL,
    DISABLED,
    DELETED
}
