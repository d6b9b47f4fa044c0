package com.veldevel.ocp.core.cron;

import java.time.ZonedDateTime;

/**
 * A schedule's cron rule: 6 fields (second, minute, hour, day of month, month, day of week) or
 * the 5 of a crontab (from minute on; the second is then 0). The rule is parsed when used.
 */
public class CronExpression {

    private final String rule;

    CronExpression(String rule) {
        this.rule = rule;
    }

    /**
     * Throws IllegalArgumentException, saying what is wrong, for a rule that does not parse.
     */
    public void checkValid() {
        parse();
    }

    /**
     * The first time after {@code lastRunTime} (after now when null) and not before {@code start},
     * or null when there is none before {@code end}. Start and end may be null.
     */
    public ZonedDateTime getNextExecutionTime(ZonedDateTime start, ZonedDateTime end, ZonedDateTime lastRunTime) {
        ZonedDateTime after = lastRunTime != null ? lastRunTime : ZonedDateTime.now();
        if (start != null && start.isAfter(after)) {
            after = start.minusNanos(1);
        }
        ZonedDateTime next = parse().next(after);
        if (next == null || end != null && !next.isBefore(end)) {
            return null;
        }
        return next;
    }

    private org.springframework.scheduling.support.CronExpression parse() {
        String trimmed = rule == null ? "" : rule.trim();
        String expression = trimmed.split("\\s+").length == 5 ? "0 " + trimmed : trimmed;
        return org.springframework.scheduling.support.CronExpression.parse(expression);
    }
}
