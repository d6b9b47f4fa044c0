/*
 * Declares a single-thread pool, so extraction jobs run one after another and up to 100 more wait
 * in its queue.
 */
package com.veldevel.ocp.service.event;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The pool uploaded packages are extracted on, one at a time.
 */
@Configuration
public class RpmExtractConfiguration {

    /**
     * Non-default candidate: only injection points naming this bean or its qualifier receive it.
     */
    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor extractRpmExecutor(ThreadPoolManager threadPoolManager) {
        return threadPoolManager.newTaskExecutor(TaskExecutorConfig.builder()
                .name("extract-rpm")
                .corePoolSize(1)
                .maxPoolSize(1)
                .queueCapacity(100)
                .build());
    }
}
