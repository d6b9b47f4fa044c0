/*
 * One execution of a scheduled job on one server: its execution time, how long it took in
 * milliseconds, and whether it succeeded, failed or was skipped, with free-form execution info.
 */
package com.veldevel.ocp.service.app.model;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One run of a scheduled job on one instance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobRecord {

    public enum ExecutionStatus {
        SUCCESS,
        FAILED,
        SKIPPED
    }

    private String jobId;
    private String serverId;
    private LocalDateTime executionTime;
    private long durationMs;
    private ExecutionStatus status;
    private String execInfo;
}
