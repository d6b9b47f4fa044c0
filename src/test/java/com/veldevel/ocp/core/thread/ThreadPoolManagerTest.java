/*
 * Checks the thread pools this instance reports and the ConcurrentExecutor helper. The first test
 * starts the Spring context and expects the manager's executor stats to include three named task
 * executors and a ForkJoin pool with parallelism 8. The second test runs ConcurrentExecutor.exec
 * on its own fixed pool of 8 threads. It expects results in input order, at most 2 items running
 * at once, and a TimeoutException when an item outlasts the time limit.
 */
package com.veldevel.ocp.core.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.thread.model.TaskExecutorStats;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ThreadPoolManagerTest {

    @Autowired
    private ThreadPoolManager threadPoolManager;

    @Test
    void statsCoverTheNamedPoolsOfThisInstance() {
        // containsAll rather than equality, so other pools in the context do not fail the test.
        List<String> executors = threadPoolManager.getAllTaskExecutorStats().stream()
                .map(TaskExecutorStats::getName).toList();
        assertTrue(executors.containsAll(List.of("ocpAsyncExecutor", "tableCleaningExecutor", "taskTagExecutor")));
        // Name and parallelism are matched together, so a pool of that name with another
        // parallelism fails the check.
        assertTrue(threadPoolManager.getAllForkJoinPoolStats().stream()
                .anyMatch(s -> s.getName().equals("agentAlarmForkJoin") && s.getParallelism() == 8));
    }

    @Test
    void concurrentExecutorKeepsOrderLimitsConcurrencyAndTimesOut() throws Exception {
        // The pool has 8 threads, more than the limit of 2 passed below, so a peak of 2 comes from
        // exec and not from the pool size.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            AtomicInteger running = new AtomicInteger();
            AtomicInteger maxRunning = new AtomicInteger();
            List<Integer> squares = ConcurrentExecutor.exec(pool, List.of(1, 2, 3, 4, 5, 6), i -> {
                // Raises maxRunning to the live count whenever the count is higher; with six items
                // sleeping 50 ms each, the test expects the peak to reach exactly 2.
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                sleep(50);
                running.decrementAndGet();
                return i * i;
            }, 2, 10, TimeUnit.SECONDS);
            assertEquals(List.of(1, 4, 9, 16, 25, 36), squares);
            assertEquals(2, maxRunning.get());

            // A single item sleeping 2000 ms against a 100 ms limit.
            assertThrows(TimeoutException.class, () -> ConcurrentExecutor.exec(pool, List.of(1),
                    i -> sleep(2000), 1, 100, TimeUnit.MILLISECONDS));
        } finally {
            // shutdownNow interrupts the worker still sleeping in the timed-out item.
            pool.shutdownNow();
        }
    }

    /**
     * Returns Object so it can serve as a lambda body that yields a value; on interrupt it sets
     * the thread's flag again and returns null early.
     */
    private static Object sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
