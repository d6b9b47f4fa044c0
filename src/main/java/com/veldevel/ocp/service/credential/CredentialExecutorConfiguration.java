package com.veldevel.ocp.service.credential;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The pool credential validations run on. A validation running on it may hand its connections to
 * it again and wait for them, so it queues nothing: every task gets a thread at once, up to the
 * maximum.
 */
@Configuration
public class CredentialExecutorConfiguration {

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor credentialExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix("credential-");
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(100);
        executor.setQueueCapacity(0);
        return executor;
    }
}
