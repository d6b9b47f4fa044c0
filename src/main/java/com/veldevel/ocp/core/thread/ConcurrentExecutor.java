package com.veldevel.ocp.core.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

public final class ConcurrentExecutor {

    private ConcurrentExecutor() {}

    /**
     * Applies the function to every item on the executor, with at most concurrency items running at
     * once, and returns the results in the order of the items. The first failure or the end of the
     * timeout (for the whole run) cancels what still runs and is thrown.
     */
    @SuppressWarnings("unchecked")
    public static <T, R> List<R> exec(ExecutorService executor, Collection<T> items, Function<T, R> function,
            int concurrency, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        List<T> itemList = new ArrayList<>(items);
        Object[] results = new Object[itemList.size()];
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        CompletionService<Void> completionService = new ExecutorCompletionService<>(executor);
        List<Future<Void>> futures = new ArrayList<>();
        int next = 0;
        int running = 0;
        try {
            while (next < itemList.size() || running > 0) {
                while (running < Math.max(1, concurrency) && next < itemList.size()) {
                    int idx = next++;
                    futures.add(completionService.submit(() -> {
                        results[idx] = function.apply(itemList.get(idx));
                        return null;
                    }));
                    running++;
                }
                Future<Void> done = completionService.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (done == null) {
                    throw new TimeoutException("Concurrent execution timed out after " + timeout + " " + unit);
                }
                done.get();
                running--;
            }
        } finally {
            futures.forEach(f -> f.cancel(true));
        }
        return (List<R>) Arrays.asList(results);
    }
}
