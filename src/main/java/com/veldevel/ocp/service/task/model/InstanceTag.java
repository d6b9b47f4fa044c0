package com.veldevel.ocp.service.task.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates equals and hashCode over every field, including id, deleted and createTime, so
 * two tags that describe the same instance are unequal if any of these differ. The all-args
 * constructor takes the fields in declaration order. Inserting or reordering fields shifts its
 * parameters, and since many are Long or String, callers can still compile with swapped values.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class InstanceTag {
    private Long id;
    /**
     * cluster name
     */
    private String clusterName;
    /**
     * ocp cluster id
     */
    private Long clusterId;
    /**
     * real ob cluster id
     */
    private Long obClusterId;
    /**
     * zone name
     */
    private String zoneName;
    /**
     * tenant name
     */
    private String tenantName;
    /**
     * ocp tenant id
     */
    private Long tenantId;
    /**
     * real ob tenant id
     */
    private Long obTenantId;
    /**
     * server id
     */
    private Long serverId;
    /**
     * arbitration service id
     */
    private Long arbitrationServiceId;
    /**
     * arbitration service port
     */
    private Integer arbitrationServicePort;
    /**
     * arbitration service group id
     */
    private Long arbitrationServiceGroupId;
    /**
     * arbitration service group name
     */
    private String arbitrationServiceGroupName;
    /**
     * obproxy cluster name
     */
    private String obproxyClusterName;
    /**
     * obproxy cluster id
     */
    private Long obproxyClusterId;
    /**
     * obproxy server id
     */
    private Long obproxyServerId;
    /**
     * host id
     */
    private Long hostId;
    /**
     * svr ip
     */
    private String svrIp;
    /**
     * As a Boolean wrapper it can be null, and Lombok names its getter getDeleted rather than
     * isDeleted.
     */
    private Boolean deleted;
    private OffsetDateTime createTime;

    /**
     * binlog cluster name
     */
    private String binlogClusterName;
    /**
     * binlog cluster id
     */
    private Long binlogClusterId;
    /**
     * binlog server id
     */
    private Long binlogServerId;
    /**
     * tenant binlog service id
     */
    private Long tenantBinlogServiceId;
    /**
     * binlog instance name
     */
    private String binlogInstanceName;
    /**
     * database name
     */
    private String databaseName;
    /**
     * table name
     */
    private String tableName;

    /**
     * logservice cluster name
     */
    private String logserviceClusterName;

    /**
     * logservice cluster id
     */
    private Long logserviceClusterId;

    /**
     * logservice zone name
     */
    private String logserviceZoneName;

    /**
     * logservice server id
     */
    private Long logserviceServerId;

    @Override
    public String toString() {
        // Because this method is written by hand, Lombok does not generate toString, so a new
        // field appears here only if it is added explicitly.
        return "InstanceTag{" + "id=" + id + ", clusterName='" + clusterName + '\'' + ", clusterId=" + clusterId
                + ", obClusterId=" + obClusterId + ", zoneName='" + zoneName + '\'' + ", tenantName='" + tenantName
                + '\'' + ", tenantId=" + tenantId + ", obTenantId=" + obTenantId + ", serverId=" + serverId
                + ", arbitrationServiceId=" + arbitrationServiceId + ", arbitrationServicePort="
                + arbitrationServicePort + ", arbitrationServiceGroupId=" + arbitrationServiceGroupId
                + ", arbitrationServiceGroupName=" + arbitrationServiceGroupName + ", obproxyClusterName='"
                + obproxyClusterName + '\'' + ", obproxyClusterId=" + obproxyClusterId + ", obproxyServerId="
                + obproxyServerId + ", hostId=" + hostId + ", svrIp='" + svrIp + '\'' + ", deleted=" + deleted
                + ", createTime=" + createTime + ", binlogClusterName='" + binlogClusterName + '\''
                + ", binlogClusterId=" + binlogClusterId + ", binlogServerId=" + binlogServerId
                + ", tenantBinlogServiceId=" + tenantBinlogServiceId + ", binlogInstanceName=" + binlogInstanceName
                + ", logserviceClusterName='" + logserviceClusterName + '\'' + ", logserviceClusterId="
                + logserviceClusterId + ", logserviceZoneName='" + logserviceZoneName + '\'' + ", logserviceServerId="
                + logserviceServerId + '}';
    }
}
