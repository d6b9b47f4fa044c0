/*
 * Carries a schedule task's fields for create or update requests read from JSON, where the
 * scheduleResourceType property selects the concrete class of scheduleResourceParam.
 */
package com.veldevel.ocp.service.schedule.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;

import java.time.OffsetDateTime;
import java.util.Map;

import lombok.Data;

/**
 * A schedule task as created or updated: its template and parameters, the resources it works on
 * (for RESOURCE_OPS_TASK) and its schedule.
 */
@Data
public class ScheduleTaskParam {
    private String name;
    private String comments;
    private TaskDefinitionStatus status;
    private String taskType;
    private ScheduleResourceType scheduleResourceType;
    /**
     * Jackson reads the subtype name from the sibling scheduleResourceType property rather than
     * from inside the object: TENANT, DATABASE and TABLE select the tenant, database and table
     * resource params.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY,
            property = "scheduleResourceType")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = TenantScheduleResourceParam.class, name = "TENANT"),
            @JsonSubTypes.Type(value = DatabaseScheduleResourceParam.class, name = "DATABASE"),
            @JsonSubTypes.Type(value = TableScheduleResourceParam.class, name = "TABLE")
    })
    private ScheduleResourceParam scheduleResourceParam;
    private ScheduleType scheduleType;
    private String scheduleRule;
    private OffsetDateTime scheduleStartTime;
    private OffsetDateTime scheduleEndTime;
    private String executorBlockStrategy;
    /**
     * -1: no limit.
     */
    private Integer maxConcurrency = -1;
    /**
     * -1: no timeout.
     */
    private Long scheduleExpireTimeout = -1L;
    private String scheduleExpireStrategy;
    private String templateCode;
    /**
     * A free-form map, so each value keeps whatever JSON type the request gave it.
     */
    private Map<String, Object> templateParams;
}
