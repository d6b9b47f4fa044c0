package com.veldevel.ocp.core.task.engine.constants;

import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What becomes of a scheduled run that could not start (its schedule's block strategy held it)
 * within the schedule's expire timeout after its scheduled time.
 */
@Getter
@AllArgsConstructor
public enum ExpireStrategy {
    /**
     * The run is dropped; the schedule goes on with its next time.
     */
    SKIP("schedule.task.expire.strategy.skip"),
    /**
     * The run still starts once it can.
     */
    EXECUTE("schedule.task.expire.strategy.execute");

    private final String descriptionI18nKey;

    /**
     * Null for null; an unknown name is an illegal argument.
     */
    public static ExpireStrategy fromExpireStrategy(String expireStrategy) {
        if (expireStrategy == null) {
            return null;
        }
        for (ExpireStrategy strategy : values()) {
            if (strategy.name().equals(expireStrategy)) {
                return strategy;
            }
        }
        ExceptionUtils.illegalArgs(false, "scheduleExpireStrategy");
        return null;
    }
}
