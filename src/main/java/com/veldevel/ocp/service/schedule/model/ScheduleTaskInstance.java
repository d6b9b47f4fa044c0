/*
 * Holds one run of a scheduled task as a plain data record: its identity, its template, its
 * creator, its state and timing, its tags, its task definition, and the parameters it runs with.
 * Lombok supplies accessors, equals, hashCode and toString. Instances can be assembled through the
 * builder, or created empty and filled through setters. The @Schema texts describe each field for
 * the OpenAPI documentation.
 */
package com.veldevel.ocp.service.schedule.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.service.task.model.BasicCreatorInfo;
import com.veldevel.ocp.service.task.model.InstanceFullTag;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ScheduleTaskInstance {
    @Schema(description = "任务实例ID")
    private Long id;
    @Schema(description = "定时任务code")
    private String templateCode;
    @Schema(description = "定时任务名称，国际化")
    private String templateName;
    private BasicCreatorInfo creator;
    @Schema(description = "定时任务实例状态")
    private TaskState status;
    @Schema(description = "任务开始时间")
    private OffsetDateTime startTime;
    @Schema(description = "任务完成时间")
    private OffsetDateTime finishTime;
    @Schema(description = "任务预计调度时间")
    private OffsetDateTime expectedScheduleTime;
    @Schema(description = "任务标签")
    private List<InstanceFullTag> tags;
    @Schema(description = "任务类型")
    private TaskType type;
    @Schema(description = "任务定义")
    private TaskDefinition taskDefinition;
    @Schema(description = "RESOURCE_OPS_TASK类型定时任务的执行对象")
    private ScheduleResourceType scheduleResourceType;
    @Schema(description = "RESOURCE_OPS_TASK类型定时任务的执行对象参数信息")
    private ScheduleResourceParam scheduleResourceParam;
    /**
     * Free-form parameters keyed by name, with values of any type, so readers must cast each value
     * themselves.
     */
    @Schema(description = "定时任务参数信息")
    private Map<String, Object> templateParams;
}
