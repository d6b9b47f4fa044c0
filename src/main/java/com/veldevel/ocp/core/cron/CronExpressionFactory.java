package com.veldevel.ocp.core.cron;

import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

/**
 * Cron expressions for the cron kinds of schedule.
 */
public final class CronExpressionFactory {

    private CronExpressionFactory() {}

    /**
     * IllegalArgumentException for ONCE, which has no cron rule.
     */
    public static CronExpression create(ScheduleType scheduleType, String scheduleRule) {
        if (scheduleType == null || scheduleType == ScheduleType.ONCE) {
            throw new IllegalArgumentException("no cron rule for schedule type " + scheduleType);
        }
        return new CronExpression(scheduleRule);
    }
}
