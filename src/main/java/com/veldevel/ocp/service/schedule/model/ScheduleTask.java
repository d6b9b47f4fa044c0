/*
 * Carries one scheduled task between the API and its callers: its identity and status, how and
 * when it fires, its blocking, concurrency and expiry settings, the template and parameters it
 * runs, and read-side execution statistics. Lombok generates the accessors, equals and hashCode, a
 * builder and both constructors, while Jackson picks the concrete resource parameter class from
 * the resource type value.
 */
package com.veldevel.ocp.service.schedule.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.model.ExpireStrategyInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ScheduleTask {

    @Schema(description = "定时任务ID")
    private String id;

    @Schema(description = "定时任务名称")
    private String name;

    @Schema(description = "定时任务的备注")
    private String comments;

    @Schema(description = "定时任务状态：已禁用、正常、已结束")
    private TaskDefinitionStatus status;

    @Schema(description = "定时任务类型，默认为RESOURCE_OPS_TASK")
    private String taskType;

    @Schema(description = "RESOURCE_OPS_TASK类型定时任务的执行对象")
    private ScheduleResourceType scheduleResourceType;

    /**
     * When reading, Jackson takes the type name from the sibling scheduleResourceType property
     * rather than from inside this object and maps it to a class, so TENANT yields a
     * TenantScheduleResourceParam; when writing, the name is emitted as that sibling property.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "scheduleResourceType")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = TenantScheduleResourceParam.class, name = "TENANT"),
            @JsonSubTypes.Type(value = DatabaseScheduleResourceParam.class, name = "DATABASE"),
            @JsonSubTypes.Type(value = TableScheduleResourceParam.class, name = "TABLE")
    })
    @Schema(description = "RESOURCE_OPS_TASK类型定时任务的执行对象参数信息")
    private ScheduleResourceParam scheduleResourceParam;

    @Schema(description = "定时任务调度类型,支持：ONCE、CRONTAB_SCHEDULE、SIMPLE_CRONTAB_SCHEDULE")
    private ScheduleType scheduleType;

    @Schema(description = "定时任务调度规则，对应cron表达式或者ONCE的触发时间")
    private String scheduleRule;

    @Schema(description = "调度生效开始时间，没有可不设置")
    private OffsetDateTime scheduleStartTime;

    @Schema(description = "调度生效结束时间，没有可不设置")
    private OffsetDateTime scheduleEndTime;

    @Schema(description = "阻塞策略，禁止表示串行：SERIAL，允许表示并行：CONCURRENT")
    private String executorBlockStrategy;

    /**
     * The -1 initializer holds for objects made by the no-args constructor, which is how Jackson
     * builds this class, so a request that omits the field keeps -1 and therefore no concurrency
     * limit.
     */
    @Schema(description = "并发模式下的最大并发，默认为-1，标识不限制")
    private Integer maxConcurrency = -1;

    /**
     * Follows the same rule as maxConcurrency, so an omitted value stays -1 and the run never
     * times out.
     */
    @Schema(description = "任务调度执行超时时间，单位秒，默认-1，表示不超时")
    private Long scheduleExpireTimeout = -1L;

    @Schema(description = "任务调度执行超时策略")
    private ExpireStrategyInfo scheduleExpireStrategy;

    @Schema(description = "定时任务模板code")
    private String templateCode;

    @Schema(description = "定时任务模板名称国际化")
    private String templateName;

    @Schema(description = "定时任务参数信息")
    private Map<String, Object> templateParams;

    @Schema(description = "定时任务创建时间")
    private OffsetDateTime createTime;

    @Schema(description = "定时任务更新时间")
    private OffsetDateTime updateTime;

    @Schema(description = "定时任务总执行次数")
    private String totalExecuteCount;

    /**
     * Per-state counts are held as strings, like totalExecuteCount, so any caller doing arithmetic
     * on them must parse them first.
     */
    @Schema(description = "定时任务执行统计")
    private Map<TaskState, String> executionStatistics;

    @Schema(description = "任务最近一次运行时间")
    private OffsetDateTime lastRunTime;

    @Schema(description = "定时任务下次运行时间")
    private OffsetDateTime nextExecuteTime;

    @Schema(description = "创建人名称")
    private String creatorName;
}
