package com.veldevel.ocp.service.task;

import java.util.concurrent.ForkJoinPool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools that tasks and the tag service ask for by name. They are no default candidates,
 * so they are not taken for the application's own executor.
 */
@Configuration
public class TaskExecutorConfiguration {

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor taskTagExecutor() {
        return pool("task-tag-", 1);
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor observerOpsExecutor() {
        return pool("observer-ops-", 8);
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor obproxyOpsExecutor() {
        return pool("obproxy-ops-", 8);
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor batchReplaceArbitrationExecutor() {
        return pool("batch-replace-arbitration-", 4);
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor tenantCompactionExecutor() {
        return pool("tenant-compaction-", 8);
    }

    @Bean(defaultCandidate = false)
    public ForkJoinPool agentAlarmForkJoin() {
        return new ForkJoinPool(8);
    }

    /**
     * A fixed number of threads with an unbounded queue.
     */
    private static ThreadPoolTaskExecutor pool(String threadNamePrefix, int threads) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(threadNamePrefix);
        executor.setCorePoolSize(threads);
        executor.setMaxPoolSize(threads);
        return executor;
    }
}
