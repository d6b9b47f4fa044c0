package com.veldevel.ocp.core.thread.model;

import lombok.Data;

@Data
public class TaskSchedulerStats {
    private String name;
    private int poolSize;
    private int activeCount;
}
