/*
 * Declares the thread pool that table cleaning runs on, sized from TableCleaningProperties. It
 * also declares the cleaning definition for the meta database's subtask_log table. Each definition
 * names a table, its database and a SQL delete condition built from the configured preserve days.
 */
package com.veldevel.ocp.service.dataclean.config;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;
import com.veldevel.ocp.service.dataclean.DataSourceType;
import com.veldevel.ocp.service.dataclean.TableCleaningDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The pool the cleaning runs on, and the tables it cleans: each TableCleaningDefinition bean is
 * one table, whose rows older than the preserve days are deleted.
 */
@Configuration
public class TableCleaningConfiguration {

    /**
     * Declared as a non-default candidate, so it is injected only where it is asked for by name or
     * qualifier, never as the plain ThreadPoolTaskExecutor.
     */
    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor tableCleaningExecutor(ThreadPoolManager threadPoolManager,
            TableCleaningProperties properties) {
        return threadPoolManager.newTaskExecutor(TaskExecutorConfig.builder()
                .name("table-cleaning")
                .corePoolSize(properties.getThreadCorePoolSize())
                .maxPoolSize(properties.getThreadMaximumPoolSize())
                .queueCapacity(properties.getThreadQueueCapacity())
                .build());
    }

    @Bean
    public TableCleaningDefinition subtaskLogCleaning(TableCleaningProperties properties) {
        return TableCleaningDefinition.builder()
                .tableName("subtask_log")
                .dataSourceType(DataSourceType.META)
                .condition(String.format("create_time < NOW() - INTERVAL %d DAY", properties.getPreserveDays()))
                .priority(0)
                .build();
    }
}
