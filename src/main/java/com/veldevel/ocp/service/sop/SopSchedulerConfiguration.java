package com.veldevel.ocp.service.sop;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The schedulers the SOP worker and its stall monitor run on. They are asked for by name only, so
 * they stay out of by-type lookups of a task scheduler.
 */
@Configuration
public class SopSchedulerConfiguration {

    @Bean(name = "sopWorkerScheduler", defaultCandidate = false)
    public ThreadPoolTaskScheduler sopWorkerScheduler() {
        return scheduler("sop-worker-", 1);
    }

    @Bean(name = "ocpTaskScheduler", defaultCandidate = false)
    public ThreadPoolTaskScheduler ocpTaskScheduler() {
        return scheduler("ocp-task-scheduler-", 4);
    }

    private static ThreadPoolTaskScheduler scheduler(String threadNamePrefix, int poolSize) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setThreadNamePrefix(threadNamePrefix);
        scheduler.setPoolSize(poolSize);
        return scheduler;
    }
}
