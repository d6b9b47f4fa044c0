/*
 * Maps one step row. The step service loads it under a row lock by execution id and step index,
 * then rewrites its status, params and times as the step is claimed, settled, failed or retried.
 */
package com.veldevel.ocp.service.sop.entity;

import com.veldevel.ocp.service.sop.enums.SopStepStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a SOP execution; its params are JSON.
 */
@Data
@Builder
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sop_step_execution")
public class SopStepExecutionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;
    @Column(name = "sop_execution_id", nullable = false)
    private Long sopExecutionId;
    /**
     * Used with the execution id to find a row, and to order an execution's steps.
     */
    @Column(name = "step_index", nullable = false)
    private Integer stepIndex;
    /**
     * Picks the handler and keys the definition's validation and enrichment.
     */
    @Column(name = "step_key", nullable = false)
    private String stepKey;
    @Column(name = "step_name")
    private String stepName;
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 32)
    private SopStepStatus status;
    /**
     * Changed only when an update request carries a non-null value.
     */
    @Column(name = "auto_run")
    private Boolean autoRun;
    /**
     * JSON object text; an update merges new keys into it, and null or blank reads as an empty
     * map.
     */
    @Column(name = "step_param", columnDefinition = "TEXT")
    private String stepParam;
    /**
     * Null until the first retry, which sets it to 1.
     */
    @Column(name = "retry_count")
    private Integer retryCount;
    @Column(name = "error_message", length = 1024)
    private String errorMessage;
    @Column(name = "start_time")
    private OffsetDateTime startTime;
    /**
     * Set when settle ends the step SUCCESSFUL; cleared on claim and on retry.
     */
    @Column(name = "finish_time")
    private OffsetDateTime finishTime;
    /**
     * Filled by the database; insertable and updatable set to false keep JPA from writing it.
     */
    @Column(name = "create_time", columnDefinition = "TIMESTAMP", insertable = false, updatable = false)
    private OffsetDateTime createTime;
}
