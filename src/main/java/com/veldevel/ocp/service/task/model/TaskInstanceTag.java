/*
 * Extends InstanceTag with the id and name of the task the tag belongs to. The builder constructor
 * takes the two task fields first and passes every other argument by position to the superclass
 * constructor, so its argument order must match InstanceTag's. Because of callSuper, equality and
 * hashing also involve the superclass fields.
 */
package com.veldevel.ocp.service.task.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * With callSuper set to true, two tags are equal only when their task fields match and
 * InstanceTag's own equals also holds.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaskInstanceTag extends InstanceTag {

    private Long taskId;
    private String taskName;

    @Builder
    public TaskInstanceTag(
            Long taskId,
            String taskName,
            Long id,
            String clusterName,
            Long clusterId,
            Long obClusterId,
            String zoneName,
            String tenantName,
            Long tenantId,
            Long obTenantId,
            Long serverId,
            Long arbitrationServiceId,
            Integer arbitrationServicePort,
            Long arbitrationServiceGroupId,
            String arbitrationServiceGroupName,
            String obproxyClusterName,
            Long obproxyClusterId,
            Long obproxyServerId,
            Long hostId,
            String svrIp,
            Boolean deleted,
            OffsetDateTime createTime,
            String binlogClusterName,
            Long binlogClusterId,
            Long binlogServerId,
            Long tenantBinlogServiceId,
            String binlogInstanceName,
            String databaseName,
            String tableName,
            String logserviceClusterName,
            Long logserviceClusterId,
            String logserviceZoneName,
            Long logserviceServerId) {

        // This call is positional, so swapping two arguments of the same type, such as clusterId
        // and obClusterId, still compiles but stores each value in the wrong field.
        super(id, clusterName, clusterId, obClusterId, zoneName, tenantName,
                tenantId, obTenantId, serverId, arbitrationServiceId, arbitrationServicePort,
                arbitrationServiceGroupId, arbitrationServiceGroupName, obproxyClusterName,
                obproxyClusterId, obproxyServerId, hostId, svrIp, deleted, createTime,
                binlogClusterName, binlogClusterId, binlogServerId, tenantBinlogServiceId,
                binlogInstanceName, databaseName, tableName, logserviceClusterName,
                logserviceClusterId, logserviceZoneName, logserviceServerId);

        this.taskId = taskId;
        this.taskName = taskName;
    }

    @Override
    public String toString() {
        // Replaces the toString that Lombok would generate: it prints the task fields first, then
        // a space and InstanceTag's own string.
        return "TaskInstanceTag{taskId=" + taskId + ", taskName='" + taskName + '\'' + "} " + super.toString();
    }
}
