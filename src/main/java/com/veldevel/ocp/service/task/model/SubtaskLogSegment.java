/*
 * Describes one segment of a subtask's log: the operation, its start time, runTime, the log text
 * and any failure record.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.common.SubtaskOperation;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Builder
public class SubtaskLogSegment {

    @Setter
    private SubtaskOperation operation;
    @Setter
    private OffsetDateTime startTime;
    /**
     * A primitive int, so it is 0 when the builder leaves it unset.
     */
    @Setter
    private int runTime;
    @Setter
    private String log;
    @Setter
    private SubtaskFailedRecord subtaskFailedRecord;
}
