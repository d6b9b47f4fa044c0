package com.veldevel.ocp.common.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ExecutorUtils {

    private ExecutorUtils() {}

    /**
     * Stops taking tasks and waits up to timeoutSeconds for running ones; those still running
     * then are interrupted.
     */
    public static void shutdown(ExecutorService executor, long timeoutSeconds) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
