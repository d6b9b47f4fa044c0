/*
 * JPA entity of the task_definition table, the stored form of a schedule: what to run (task type
 * or template name, plus arguments), when to run it (schedule type, rule, time window, last and
 * next run times) and how runs are limited (block strategy, concurrency, expiry).
 */
package com.veldevel.ocp.core.metadb.repo.task.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;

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
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.Data;

/**
 * A schedule (task definition) row. Status is the name of a TaskDefinitionStatus; the arguments
 * are stored like a task context.
 */
@Data
@Entity
@Table(name = "task_definition")
public class TaskDefinitionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(nullable = false)
    private String name;
    private Long groupId;
    @Column(length = 64)
    private String taskType;
    private String templateName;
    /**
     * Stored by enum constant name in a 32-character column, so renaming a ScheduleType constant
     * breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ScheduleType scheduleType;
    @Column(length = 128)
    private String scheduleRule;
    @Column(length = 64)
    private String scheduleStartTime;
    @Column(length = 64)
    private String scheduleEndTime;
    /**
     * A ChronoUnit stored by its constant name, for example MINUTES.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private ChronoUnit scheduleDurationUnit;
    /**
     * Serialized to JSON text by ContextConverter; null arguments stay NULL.
     */
    @Convert(converter = ContextConverter.class)
    @Column(columnDefinition = "LONGTEXT")
    private Context arguments;
    private Long creatorId;
    /**
     * Plain text that TaskDefinitionRepository's status lookups match exactly.
     */
    @Column(nullable = false, length = 32)
    private String status;
    @Column(length = 32)
    private String executorBlockStrategy;
    private Integer maxConcurrency;
    @Column(length = 32)
    private String expireStrategy;
    private Long expireTimeout;
    @Column(columnDefinition = "TEXT")
    private String comments;
    /**
     * java.util.Date, unlike the OffsetDateTime audit columns; TaskDefinitionRepository compares
     * nextRunTime against a Date to find due schedules.
     */
    private Date lastRunTime;
    private Date nextRunTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
