package com.veldevel.ocp.core.task.engine.constants;

/**
 * How a schedule (task definition) fires: once at the time its rule gives (ISO-8601 with an
 * offset), or on a cron rule. The cron kinds take a rule of 6 fields (second first) or of the 5
 * fields of a crontab (minute first).
 */
public enum ScheduleType {
    ONCE,
    SCHEDULE,
    CRONTAB_SCHEDULE,
    SIMPLE_CRONTAB_SCHEDULE
}
