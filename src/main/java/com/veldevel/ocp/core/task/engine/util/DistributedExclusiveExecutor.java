package com.veldevel.ocp.core.task.engine.util;

import com.veldevel.ocp.common.concurrency.NamedThreadFactory;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Runs a named batch of work at most once at a time. With a single management server the names in
 * progress are kept in memory.
 */
@Slf4j
@Component
public class DistributedExclusiveExecutor {

    private final Set<String> running = ConcurrentHashMap.newKeySet();

    public boolean isTaskRunning(String name) {
        return running.contains(name);
    }

    /**
     * Unless a batch of this name is in progress, hands each item to the consumer on
     * {@code concurrency} threads and waits up to {@code timeoutSeconds} for them; items still
     * running then are interrupted. A consumer's failure is logged and the other items go on.
     */
    public <T> void consumeIfNotRunning(String name, int concurrency, List<T> items, Consumer<T> consumer,
            int timeoutSeconds) {
        if (!running.add(name)) {
            log.info("{} is running, skip", name);
            return;
        }
        ExecutorService pool = Executors.newFixedThreadPool(concurrency, new NamedThreadFactory(name));
        try {
            for (T item : items) {
                pool.execute(() -> {
                    try {
                        consumer.accept(item);
                    } catch (Exception e) {
                        log.warn("{} failed on {}: {}", name, item, e.getMessage(), e);
                    }
                });
            }
            pool.shutdown();
            if (!pool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                log.warn("{} not finished in {} seconds, stop it", name, timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
            running.remove(name);
        }
    }
}
