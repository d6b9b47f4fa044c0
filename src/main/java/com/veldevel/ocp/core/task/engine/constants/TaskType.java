package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a task instance came about: submitted by a user action, by a user-defined schedule, or by
 * one of the system's own schedules.
 */
public enum TaskType {
    MANUAL,
    SCHEDULE_TASK,
    SYS_SCHEDULED
}
