package com.veldevel.ocp.common.lang.pattern;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;
import lombok.extern.slf4j.Slf4j;

/**
 * Retry and polling loops. Intervals are in seconds.
 * <ul>
 * <li>executeUntilSuccessWithLimit repeats an action until it runs without an exception. After
 * each failed attempt the onFailure callback (may be null) runs; when the attempts are used up,
 * the last exception is thrown.</li>
 * <li>executeUntilWithLimit and executeUntilWithTimeout poll a supplier until the predicate
 * accepts its result. An exception from the supplier or the predicate ends the loop at once.
 * When the attempts or the time run out, an IllegalStateException (or the caller's exception)
 * is thrown.</li>
 * </ul>
 * An interrupt while waiting ends the loop with IllegalStateException and keeps the thread's
 * interrupt flag set.
 */
@Slf4j
public final class Retry {

    private Retry() {}

    public static void executeUntilSuccessWithLimit(Runnable action, Runnable onFailure, int intervalSeconds,
            int maxAttempts) {
        executeUntilSuccessWithLimit(() -> {
            action.run();
            return null;
        }, onFailure, intervalSeconds, maxAttempts);
    }

    /**
     * Returns the supplier's first result obtained without an exception.
     */
    public static <T> T executeUntilSuccessWithLimit(Supplier<T> action, Runnable onFailure, int intervalSeconds,
            int maxAttempts) {
        for (int attempt = 1; ; attempt++) {
            try {
                return action.get();
            } catch (RuntimeException e) {
                log.warn("Attempt {}/{} failed, reason:{}", attempt, maxAttempts, e.getMessage());
                if (onFailure != null) {
                    onFailure.run();
                }
                if (attempt >= maxAttempts) {
                    throw e;
                }
            }
            sleep(intervalSeconds);
        }
    }

    /**
     * Calls the supplier at most maxAttempts times and returns the first accepted result.
     */
    public static <T> T executeUntilWithLimit(Supplier<T> supplier, Predicate<? super T> accepted,
            int intervalSeconds, int maxAttempts) {
        return executeUntilWithLimit(supplier, accepted, intervalSeconds, maxAttempts,
                () -> new IllegalStateException("Condition not met after " + maxAttempts + " attempts"));
    }

    public static <T> T executeUntilWithLimit(Supplier<T> supplier, Predicate<? super T> accepted,
            int intervalSeconds, int maxAttempts, Supplier<? extends RuntimeException> exhausted) {
        for (int attempt = 1; ; attempt++) {
            T result = supplier.get();
            if (accepted.test(result)) {
                return result;
            }
            if (attempt >= maxAttempts) {
                throw exhausted.get();
            }
            log.debug("Condition not met on attempt {}/{}, result:{}", attempt, maxAttempts, result);
            sleep(intervalSeconds);
        }
    }

    /**
     * Polls until the predicate accepts a result or the timeout has passed; the supplier is called
     * at least once.
     */
    public static <T> T executeUntilWithTimeout(Supplier<T> supplier, Predicate<? super T> accepted,
            int intervalSeconds, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            T result = supplier.get();
            if (accepted.test(result)) {
                return result;
            }
            if (System.nanoTime() - deadline >= 0) {
                throw new IllegalStateException("Condition not met within " + timeout);
            }
            log.debug("Condition not met yet, result:{}", result);
            sleep(intervalSeconds);
        }
    }

    private static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Retry interrupted", e);
        }
    }
}
