/*
 * Holds the table-cleaning settings bound from the ocp.table-cleaning properties; because the bean
 * is refresh-scoped, it is re-created with current values after a configuration refresh.
 */
package com.veldevel.ocp.service.dataclean.config;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@Component
@RefreshScope
@Getter
@Setter
public class TableCleaningProperties {

    /**
     * Each initializer repeats its placeholder default, so an instance built without Spring
     * matches a bound one when no property is set.
     */
    @Value("${ocp.table-cleaning.preserve-days:30}")
    private int preserveDays = 30;

    @Value("${ocp.table-cleaning.thread.core-pool-size:4}")
    private int threadCorePoolSize = 4;

    @Value("${ocp.table-cleaning.thread.maximum-pool-size:8}")
    private int threadMaximumPoolSize = 8;

    @Value("${ocp.table-cleaning.thread.queue-capacity:1000}")
    private int threadQueueCapacity = 1000;

    @Value("${ocp.table-cleaning.batch-size:500}")
    private long batchSize = 500;

    @Value("${ocp.table-cleaning.batch-interval-millis:10}")
    private long batchIntervalMillis = 10;

    /**
     * The unit is nanoseconds, so the default 10000000 is 10 ms.
     */
    @Value("${ocp.table-cleaning.timeout-ns:10000000}")
    private long timeoutNs = 10000000;

}
