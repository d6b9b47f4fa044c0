package com.veldevel.ocp.core.task.engine.constants;

import com.veldevel.ocp.core.util.ExceptionUtils;

/**
 * Whether a schedule may start a run while an earlier run of it still goes on: SERIAL waits for
 * it, CONCURRENT does not (up to the schedule's max concurrency).
 */
public enum ExecutorBlockStrategy {
    SERIAL,
    CONCURRENT;

    /**
     * Null for null; an unknown name is an illegal argument.
     */
    public static ExecutorBlockStrategy fromBlockStrategy(String blockStrategy) {
        if (blockStrategy == null) {
            return null;
        }
        for (ExecutorBlockStrategy strategy : values()) {
            if (strategy.name().equals(blockStrategy)) {
                return strategy;
            }
        }
        ExceptionUtils.illegalArgs(false, "executorBlockStrategy");
        return null;
    }
}
