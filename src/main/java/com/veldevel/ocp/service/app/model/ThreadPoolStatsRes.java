/*
 * Mutable response holding one server's thread pool statistics, with counts and separate lists for
 * task executors, task schedulers and fork-join pools; @Data supplies the accessors, equals,
 * hashCode and toString.
 */
package com.veldevel.ocp.service.app.model;

import com.veldevel.ocp.core.thread.model.ForkJoinPoolStats;
import com.veldevel.ocp.core.thread.model.TaskExecutorStats;
import com.veldevel.ocp.core.thread.model.TaskSchedulerStats;

import java.util.List;

import lombok.Data;

@Data
public class ThreadPoolStatsRes {
    private String serverId;
    /**
     * The counts are set apart from the lists, so nothing here makes them match the list sizes or
     * each other.
     */
    private int totalCount;
    private int taskExecutorCount;
    private int taskSchedulerCount;
    private int forkJoinPoolCount;
    private List<TaskExecutorStats> taskExecutorList;
    private List<TaskSchedulerStats> taskSchedulerList;
    private List<ForkJoinPoolStats> forkJoinPoolList;
}
