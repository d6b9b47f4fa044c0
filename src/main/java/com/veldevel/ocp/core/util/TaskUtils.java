package com.veldevel.ocp.core.util;

import com.veldevel.ocp.core.exception.UnexpectedException;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class TaskUtils {

    private TaskUtils() {
    }

    /**
     * Sleeps the current thread. An interrupt keeps the thread's interrupt flag and ends the wait
     * with an unchecked exception, so a cancelled task stops instead of waiting on.
     */
    public static void waitFor(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UnexpectedException(e);
        }
    }

    /**
     * Runs a step whose failure must not fail the caller; an exception is only logged.
     */
    public static void safeExecute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            log.warn("Ignored failure of a safe execution: {}", e.getMessage(), e);
        }
    }
}
