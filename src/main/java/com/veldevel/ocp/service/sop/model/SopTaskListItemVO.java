/*
 * Carries one row of an SOP task list as plain data: task identity, type and creator, a status
 * code with its display name, a target summary, and execution timing with step progress.
 */
package com.veldevel.ocp.service.sop.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates the accessors, equals/hashCode, toString, a builder and both constructors.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTaskListItemVO {
    private Long id;
    private String name;
    private String sopType;
    private String sopTypeDisplayName;
    private String creator;
    private OffsetDateTime createTime;
    private String displayStatus;
    private String displayStatusName;
    private SopTargetSummaryVO targetSummary;
    /**
     * Fields use wrapper and reference types, so each stays null until set.
     */
    private Long executionId;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
    private SopTaskProgressVO progress;
}
