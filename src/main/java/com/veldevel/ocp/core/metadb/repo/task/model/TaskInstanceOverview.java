package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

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
 * A task instance row, written by the task engine. The context is the task's own: its input at
 * submission, then updated with what each finished step returned.
 */
@Data
@Entity
@Table(name = "task_instance")
public class TaskInstanceOverview {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private TaskType type;
    private String creator;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private TaskState state;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    private TaskOperation operation;
    /**
     * The schedule (task definition) that started the task; null for other tasks.
     */
    private Long taskDefinitionId;
    @Convert(converter = ContextConverter.class)
    @Column(columnDefinition = "LONGTEXT")
    private Context context;
    private OffsetDateTime createTime;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;

    /**
     * The context read as the task's arguments.
     */
    public Argument getArgument() {
        return new Argument(context);
    }

    public Long getClusterId() {
        return context.getLong(ContextKey.CLUSTER_ID);
    }

    public Long getTenantId() {
        return context.getLong(ContextKey.TENANT_ID);
    }

    public Long getHostId() {
        return context.getLong(ContextKey.HOST_ID);
    }

    /**
     * For a task a schedule started: the time it was due to start.
     */
    private OffsetDateTime expectedScheduleTime;
}
