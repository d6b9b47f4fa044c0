package com.veldevel.ocp.core.thread.model;

import lombok.Data;

@Data
public class ForkJoinPoolStats {
    private String name;
    private int parallelism;
    private int poolSize;
    private int activeThreadCount;
    private long queuedTaskCount;
    private int queuedSubmissionCount;
}
