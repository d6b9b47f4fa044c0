package com.veldevel.ocp.service.task.param;

import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filters of a task instance listing; null fields do not filter. States are TaskState names;
 * startTime and endTime bound the start time of the task; the object ids match its tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceQueryParam {
    private String status;
    private List<String> statusList;
    private TaskType type;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private List<Long> taskDefinitionIdList;
    private Long clusterId;
    private Long tenantId;
    private Long obproxyClusterId;
    private Long logserviceClusterId;
}
