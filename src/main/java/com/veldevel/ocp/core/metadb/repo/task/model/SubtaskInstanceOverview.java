package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
 * A subtask instance row, written by the task engine: one per node of the template, or one per
 * list element of a split node.
 */
@Data
@Entity
@Table(name = "subtask_instance")
public class SubtaskInstanceOverview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private Long taskId;
    /**
     * Position in the run order. The copies of a parallel split share one; serial copies each
     * have their own.
     */
    @Column(nullable = false)
    private Long seriesId;
    private String name;
    /**
     * Class name of the subtask; the engine creates the subtask from it.
     */
    @Column(nullable = false)
    private String nodeType;
    private Integer timeout;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private TaskState status;
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private SubtaskOperation operation;
    /**
     * Host name of the server that ran it.
     */
    private String executor;
    /**
     * Attempts made so far.
     */
    private Integer runTime;
    private Integer parallelIdx;
    private boolean prohibitRollback;
    @Convert(converter = ContextConverter.class)
    @Column(columnDefinition = "LONGTEXT")
    private Context context;
    private OffsetDateTime createTime;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
}
