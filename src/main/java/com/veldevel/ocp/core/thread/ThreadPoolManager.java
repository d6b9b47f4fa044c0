package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.model.ForkJoinPoolStats;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.core.thread.model.TaskExecutorStats;
import com.veldevel.ocp.core.thread.model.TaskSchedulerStats;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Makes task executors and reports on the thread pools of this instance: every executor,
 * scheduler and fork-join pool that is a bean, named by its bean name.
 */
@Component
public class ThreadPoolManager {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * The executor is not yet initialized: return it from a bean method, and the container starts
     * and stops it.
     */
    public ThreadPoolTaskExecutor newTaskExecutor(TaskExecutorConfig config) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(config.getName() + "-");
        executor.setCorePoolSize(config.getCorePoolSize());
        executor.setMaxPoolSize(config.getMaxPoolSize());
        executor.setQueueCapacity(config.getQueueCapacity());
        if (config.getRejectedExecutionHandler() != null) {
            executor.setRejectedExecutionHandler(config.getRejectedExecutionHandler());
        }
        return executor;
    }

    public List<TaskExecutorStats> getAllTaskExecutorStats() {
        return applicationContext.getBeansOfType(ThreadPoolTaskExecutor.class).entrySet().stream()
                .map(e -> {
                    ThreadPoolTaskExecutor executor = e.getValue();
                    TaskExecutorStats stats = new TaskExecutorStats();
                    stats.setName(e.getKey());
                    stats.setCorePoolSize(executor.getCorePoolSize());
                    stats.setMaxPoolSize(executor.getMaxPoolSize());
                    stats.setPoolSize(executor.getPoolSize());
                    stats.setActiveCount(executor.getActiveCount());
                    stats.setQueueSize(executor.getQueueSize());
                    stats.setQueueCapacity(executor.getQueueCapacity());
                    return stats;
                }).toList();
    }

    public List<TaskSchedulerStats> getAllTaskSchedulerStats() {
        return applicationContext.getBeansOfType(ThreadPoolTaskScheduler.class).entrySet().stream()
                .map(e -> {
                    TaskSchedulerStats stats = new TaskSchedulerStats();
                    stats.setName(e.getKey());
                    stats.setPoolSize(e.getValue().getPoolSize());
                    stats.setActiveCount(e.getValue().getActiveCount());
                    return stats;
                }).toList();
    }

    public List<ForkJoinPoolStats> getAllForkJoinPoolStats() {
        return applicationContext.getBeansOfType(ForkJoinPool.class).entrySet().stream()
                .map(e -> {
                    ForkJoinPool pool = e.getValue();
                    ForkJoinPoolStats stats = new ForkJoinPoolStats();
                    stats.setName(e.getKey());
                    stats.setParallelism(pool.getParallelism());
                    stats.setPoolSize(pool.getPoolSize());
                    stats.setActiveThreadCount(pool.getActiveThreadCount());
                    stats.setQueuedTaskCount(pool.getQueuedTaskCount());
                    stats.setQueuedSubmissionCount(pool.getQueuedSubmissionCount());
                    return stats;
                }).toList();
    }
}
