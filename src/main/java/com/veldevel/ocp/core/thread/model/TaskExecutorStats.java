package com.veldevel.ocp.core.thread.model;

import lombok.Data;

@Data
public class TaskExecutorStats {
    private String name;
    private int corePoolSize;
    private int maxPoolSize;
    private int poolSize;
    private int activeCount;
    private int queueSize;
    private int queueCapacity;
}
