package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.SubtaskOperation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * Log of one failed attempt of a subtask: the error and what the failure analysis made of it.
 */
@Data
@Entity
@Table(name = "subtask_log")
public class SubtaskLogEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private Long subtaskId;
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private SubtaskOperation operation;
    private Integer runTime;
    @Column(columnDefinition = "LONGTEXT")
    private String logContent;
    private String exceptionName;
    /**
     * Message key of the error code, when the analysis found one.
     */
    private String errorCode;
    @Column(columnDefinition = "TEXT")
    private String diagnosisMessage;
    private OffsetDateTime createTime;
}
