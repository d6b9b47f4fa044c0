package com.veldevel.ocp.core.thread.model;

import java.util.concurrent.RejectedExecutionHandler;

import lombok.Builder;
import lombok.Data;

/**
 * Settings of a task executor made by ThreadPoolManager; the name also prefixes its thread names.
 */
@Data
@Builder
public class TaskExecutorConfig {
    private String name;
    private int corePoolSize;
    private int maxPoolSize;
    private int queueCapacity;
    private RejectedExecutionHandler rejectedExecutionHandler;
}
