package com.veldevel.ocp.service.app;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The shared pool for short asynchronous work, such as the per-table health checks. No default
 * candidate, so it is not taken for the application's own executor.
 */
@Configuration
public class AppExecutorConfiguration {

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor ocpAsyncExecutor(ThreadPoolManager threadPoolManager,
            @Value("${ocp.async-executor.core-pool-size:8}") int corePoolSize,
            @Value("${ocp.async-executor.max-pool-size:32}") int maxPoolSize,
            @Value("${ocp.async-executor.queue-capacity:1000}") int queueCapacity) {
        return threadPoolManager.newTaskExecutor(TaskExecutorConfig.builder()
                .name("ocp-async")
                .corePoolSize(corePoolSize)
                .maxPoolSize(maxPoolSize)
                .queueCapacity(queueCapacity)
                .build());
    }
}
