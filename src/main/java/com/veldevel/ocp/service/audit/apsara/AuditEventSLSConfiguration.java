/*
 * Registers, only when apsara.audit.enabled equals "true" in any letter case, the log service
 * properties bean and the thread pool named pushToSLSExecutor. The pool is built through
 * ThreadPoolManager from three sizes read from configuration.
 */
package com.veldevel.ocp.service.audit.apsara;

import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.TaskExecutorConfig;

import java.util.concurrent.ThreadPoolExecutor;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@Data
@ConditionalOnExpression("'${apsara.audit.enabled}'.equalsIgnoreCase('true')")
@Slf4j
public class AuditEventSLSConfiguration {
    /**
     * Defaults are 16 core threads, 64 maximum threads and a queue of 500 tasks, each of which can
     * be overridden by its property.
     */
    @Value("${ocp.event.audit.apsara.sls.executor.core-pool-size:16}")
    private int corePoolSize;

    @Value("${ocp.event.audit.apsara.sls.executor.max-pool-size:64}")
    private int maxPoolSize;

    @Value("${ocp.event.audit.apsara.sls.executor.queue-capacity:500}")
    private int queueCapacity;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    @Bean
    public AuditEventSLSProperties getSLSProperties() {
        return new AuditEventSLSProperties();
    }

    @Bean(name = "pushToSLSExecutor")
    public ThreadPoolTaskExecutor pushToSLSExecutor() {
        TaskExecutorConfig taskExecutorConfig = TaskExecutorConfig.builder()
                .name("push-to-sls-executor")
                .corePoolSize(corePoolSize)
                .maxPoolSize(maxPoolSize)
                .queueCapacity(queueCapacity)
                .rejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy())
                .build();
        return threadPoolManager.newTaskExecutor(taskExecutorConfig);
    }
}
