package com.veldevel.ocp.service.precheck.config;

import java.util.Locale;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The pools pre-check items run on: sync items, async items (and the run that drives them), and the
 * per-host work of an item. Items wait on work they hand to a pool, so the pools queue nothing:
 * every task gets a thread at once, up to the maximum. Each task runs with the locale and the login
 * of the thread that submitted it.
 */
@Configuration
public class PreCheckExecutorConfiguration {

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor precheckSyncExecutor() {
        return executor("precheck-sync-");
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor precheckAsyncExecutor() {
        return executor("precheck-async-");
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor precheckHostExecutor() {
        return executor("precheck-host-");
    }

    private static ThreadPoolTaskExecutor executor(String prefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setThreadNamePrefix(prefix);
        executor.setCorePoolSize(8);
        executor.setMaxPoolSize(200);
        executor.setQueueCapacity(0);
        executor.setTaskDecorator(carryCallerContext());
        return executor;
    }

    private static TaskDecorator carryCallerContext() {
        return runnable -> {
            Locale locale = LocaleContextHolder.getLocale();
            SecurityContext securityContext = SecurityContextHolder.getContext();
            return () -> {
                LocaleContextHolder.setLocale(locale);
                SecurityContextHolder.setContext(securityContext);
                try {
                    runnable.run();
                } finally {
                    LocaleContextHolder.resetLocaleContext();
                    SecurityContextHolder.clearContext();
                }
            };
        };
    }
}
