package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.Data;

/**
 * A schedule: which template runs with which arguments, and when. Start and end time are
 * ISO-8601 text with an offset; the expire timeout counts in the schedule duration unit.
 */
@Data
public class TaskDefinition {
    private Long id;
    private String name;
    private Long groupId;
    private String taskType;
    private String templateName;
    /**
     * The template's localized name; filled where the definition is listed with its runs.
     */
    private String templateNameI18n;
    private ScheduleType scheduleType;
    private String scheduleRule;
    private String scheduleStartTime;
    private String scheduleEndTime;
    private ChronoUnit scheduleDurationUnit;
    private Argument arguments;
    private Long creatorId;
    private TaskDefinitionStatus status;
    private String executorBlockStrategy;
    private Integer maxConcurrency;
    private String expireStrategy;
    private Long expireTimeout;
    private String comments;
    private Date lastRunTime;
    private Date nextRunTime;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
