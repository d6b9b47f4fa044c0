/*
 * Immutable set of query criteria for task instance tags, built through the Lombok-generated
 * builder; every field is final, and Lombok generates getters, toString, and value-based equals
 * and hashCode over all the fields.
 */
package com.veldevel.ocp.service.task.param;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@ToString
@EqualsAndHashCode
public final class TaskInstanceTagQueryParam {
    private final List<String> taskNameList;
    private final Long clusterId;
    private final String zoneName;
    private final Long serverId;
    private final Long arbitrationServiceId;
    private final Long arbitrationServiceGroupId;
    private final Long tenantId;
    private final String tenantName;
    private final Long obproxyClusterId;
    private final Long obproxyServerId;
    private final Long hostId;
    /**
     * Both time bounds keep their zone offset, so equals compares the offset as well as the
     * instant.
     */
    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;
    private final Long binlogClusterId;
    private final Long binlogServerId;
    private final Long tenantBinlogServiceId;
    private final Long logserviceClusterId;
    private final Long logserviceServerId;
}
