/*
 * Extends the generic instance tag with the id of the subtask it belongs to. The builder
 * constructor takes the subtask id first and hands every other value to the parent constructor.
 * Equality and hashing include the inherited fields as well as subtaskId.
 */
package com.veldevel.ocp.service.task.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor here covers only subtaskId, so the inherited fields come from the
 * parent's no-argument constructor.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class SubtaskInstanceTag extends InstanceTag {

    private Long subtaskId;

    @Builder
    public SubtaskInstanceTag(Long subtaskId, Long id, String clusterName, Long clusterId, Long obClusterId,
            String zoneName, String tenantName, Long tenantId, Long obTenantId, Long serverId,
            Long arbitrationServiceId, Integer arbitrationServicePort, Long arbitrationServiceGroupId,
            String arbitrationServiceGroupName, String obproxyClusterName, Long obproxyClusterId,
            Long obproxyServerId, Long hostId, String svrIp, Boolean deleted, OffsetDateTime createTime,
            String binlogClusterName, Long binlogClusterId, Long binlogServerId, Long tenantBinlogServiceId,
            String binlogInstanceName, String databaseName, String tableName, String logserviceClusterName,
            Long logserviceClusterId, String logserviceZoneName, Long logserviceServerId) {
        super(id, clusterName, clusterId, obClusterId, zoneName, tenantName, tenantId, obTenantId, serverId,
                arbitrationServiceId, arbitrationServicePort, arbitrationServiceGroupId, arbitrationServiceGroupName,
                obproxyClusterName, obproxyClusterId, obproxyServerId, hostId, svrIp, deleted, createTime,
                binlogClusterName, binlogClusterId, binlogServerId, tenantBinlogServiceId, binlogInstanceName,
                databaseName, tableName, logserviceClusterName, logserviceClusterId, logserviceZoneName,
                logserviceServerId);

        // This is assigned after super() because Java requires the parent constructor call to come
        // first.
        this.subtaskId = subtaskId;
    }

    /**
     * Overrides the Lombok output: prints subtaskId, then appends the parent's own string.
     */
    @Override
    public String toString() {
        return "SubtaskInstanceTag{" +
                "subtaskId=" + subtaskId +
                "} " + super.toString();
    }
}
