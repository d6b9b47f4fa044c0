/*
 * Holds execution statistics for one job on one server: run counts by outcome, success rate,
 * average and extreme durations, the latest run's time, status and info, plus a record list.
 * Lombok generates accessors, equality, toString, a builder and both constructors.
 */
package com.veldevel.ocp.service.app.model;

import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 定时任务执行统计信息
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobStats {

    private String jobId;
    private String serverId;

    // 统计指标
    private long totalCount;           // 总执行次数
    private long successCount;         // 成功次数
    private long failedCount;          // 失败次数
    private long skippedCount;         // 跳过次数
    /**
     * Stored as given; nothing here derives it from the counts, so callers must keep it
     * consistent.
     */
    private double successRate;        // 成功率
    private double avgDurationMs;      // 平均执行时间(ms)
    private long maxDurationMs;        // 最大执行时间(ms)
    private long minDurationMs;        // 最小执行时间(ms)

    // 最近执行信息
    private LocalDateTime lastExecutionTime;
    private ScheduledJobRecord.ExecutionStatus lastStatus;
    private String lastExecInfo;
    
    private List<ScheduledJobRecord> recordList;
}
