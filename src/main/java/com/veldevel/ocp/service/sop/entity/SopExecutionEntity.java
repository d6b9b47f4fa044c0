/*
 * Maps the sop_execution row that the step service locks and rewrites. Claim sets its status and
 * current step index, settle rewrites them along with the shared context, and a retry reopens it.
 */
package com.veldevel.ocp.service.sop.entity;

import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The one run of a SOP task: its status, the step it is at, and the context its steps share (JSON).
 */
@Data
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sop_execution")
public class SopExecutionEntity implements Serializable {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    /**
     * Unique, so a task has at most one execution row.
     */
    @Column(name = "sop_task_id", nullable = false, unique = true)
    private Long sopTaskId;
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    private SopExecutionStatus status;
    /**
     * Set to the claimed step by claim, then moved by settle to the lowest step index not yet
     * SUCCESSFUL.
     */
    @Column(name = "current_step_index")
    private Integer currentStepIndex;
    @Column(name = "executor")
    private String executor;
    /**
     * JSON object text; the step service reads null or blank as an empty map.
     */
    @Column(name = "context", columnDefinition = "TEXT")
    private String context;
    @Column(name = "start_time")
    private OffsetDateTime startTime;
    /**
     * Cleared when a failed step is retried.
     */
    @Column(name = "finish_time")
    private OffsetDateTime finishTime;
    /**
     * Written by the database on every change of the row.
     */
    @Column(name = "update_time", columnDefinition = "TIMESTAMP", insertable = false, updatable = false)
    private OffsetDateTime updateTime;
}
