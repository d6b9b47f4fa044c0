/*
 * Flattens an InstanceTag into one mutable record of cluster, zone, tenant, server, proxy,
 * arbitration, binlog, log-service, database and table identifiers, and classifies which single
 * object the tag points at. fromTag copies the tag's fields one for one and derives objectType
 * through a fixed priority chain in objectType(InstanceTag). getObjectName then reads objectType
 * to choose which stored name to show, so it returns null until objectType has been set. equals
 * and hashCode compare every field, including the derived type and the fields fromTag never fills.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class InstanceFullTag {
    private String clusterName;
    private Long clusterId;
    private Long obClusterId;
    /**
     * fromTag never copies clusterType, tenantMode, tenantRole or obVersion, so they stay null
     * unless a setter or the all-args constructor fills them.
     */
    private ObClusterType clusterType;
    private String zoneName;
    private String tenantName;
    private Long tenantId;
    private Long obTenantId;
    private TenantMode tenantMode;
    private TenantRole tenantRole;
    private String obVersion;
    private Long serverId;
    private Long arbitrationServiceId;
    private String arbitrationServiceGroupName;
    private Long arbitrationServiceGroupId;
    /**
     * Filled from the tag's getArbitrationServicePort and joined with svrIp to form an arbitration
     * service's display name.
     */
    private Integer arbitrationServiceSvrPort;
    private String obproxyClusterName;
    private Long obproxyClusterId;
    private Long obproxyServerId;
    private Long hostId;
    /**
     * One address field is shared by host, OB server, proxy server, binlog server, log-service
     * server and arbitration service objects.
     */
    private String svrIp;
    /**
     * Derived rather than copied; it decides which field getObjectName returns.
     */
    private TaskObjectType objectType;
    private Boolean deleted;
    private String binlogClusterName;
    private Long binlogClusterId;
    private Long binlogServerId;
    private Long tenantBinlogServiceId;
    private String binlogInstanceName;
    private String databaseName;
    private String tableName;
    private String logserviceClusterName;
    private Long logserviceClusterId;
    private String logserviceZoneName;
    private Long logserviceServerId;

    /**
     * Builds a fresh object on each call and does not keep the tag; a null tag fails on the first
     * getter call.
     */
    public static InstanceFullTag fromTag(InstanceTag tag) {
        InstanceFullTag fullTag = new InstanceFullTag();
        fullTag.setClusterName(tag.getClusterName());
        fullTag.setClusterId(tag.getClusterId());
        fullTag.setObClusterId(tag.getObClusterId());
        fullTag.setZoneName(tag.getZoneName());
        fullTag.setTenantName(tag.getTenantName());
        fullTag.setTenantId(tag.getTenantId());
        fullTag.setObTenantId(tag.getObTenantId());
        fullTag.setServerId(tag.getServerId());
        fullTag.setArbitrationServiceId(tag.getArbitrationServiceId());
        fullTag.setArbitrationServiceSvrPort(tag.getArbitrationServicePort());
        fullTag.setArbitrationServiceGroupId(tag.getArbitrationServiceGroupId());
        fullTag.setArbitrationServiceGroupName(tag.getArbitrationServiceGroupName());
        fullTag.setObproxyClusterName(tag.getObproxyClusterName());
        fullTag.setObproxyClusterId(tag.getObproxyClusterId());
        fullTag.setObproxyServerId(tag.getObproxyServerId());
        fullTag.setHostId(tag.getHostId());
        fullTag.setSvrIp(tag.getSvrIp());
        fullTag.setDeleted(tag.getDeleted());
        // The type is computed from the tag, not from fullTag, so it does not depend on the order
        // of the surrounding setter calls.
        fullTag.setObjectType(objectType(tag));
        fullTag.setBinlogClusterName(tag.getBinlogClusterName());
        fullTag.setBinlogClusterId(tag.getBinlogClusterId());
        fullTag.setBinlogServerId(tag.getBinlogServerId());
        fullTag.setTenantBinlogServiceId(tag.getTenantBinlogServiceId());
        fullTag.setBinlogInstanceName(tag.getBinlogInstanceName());
        fullTag.setDatabaseName(tag.getDatabaseName());
        fullTag.setTableName(tag.getTableName());
        fullTag.setLogserviceClusterName(tag.getLogserviceClusterName());
        fullTag.setLogserviceClusterId(tag.getLogserviceClusterId());
        fullTag.setLogserviceZoneName(tag.getLogserviceZoneName());
        fullTag.setLogserviceServerId(tag.getLogserviceServerId());
        return fullTag;
    }

    // The most specific object present in the tag decides the type.
    private static TaskObjectType objectType(InstanceTag tag) {
        // Stays NONE when none of the checked fields is set, for example a tag that carries only
        // names but no ids.
        TaskObjectType taskObjectType = TaskObjectType.NONE;
        // A server id wins over everything else, so a tag with serverId and tenantId set is
        // OB_SERVER, not OB_TENANT.
        if (tag.getServerId() != null) {
            taskObjectType = TaskObjectType.OB_SERVER;
        } else if (tag.getClusterId() != null && StringUtils.isNotEmpty(tag.getZoneName())) {
            taskObjectType = TaskObjectType.OB_ZONE;
        } else if (tag.getTenantBinlogServiceId() != null
                || StringUtils.isNotEmpty(tag.getBinlogInstanceName()) && tag.getBinlogClusterId() != null) {
            taskObjectType = TaskObjectType.TENANT_BINLOG_SERVICE;
        } else {
            // The remaining checks run from narrow to wide: a tag with tenantId 5 and a tableName
            // is TABLE, and with only tenantId 5 it is OB_TENANT.
            if (tag.getTableName() != null) {
                taskObjectType = TaskObjectType.TABLE;
            } else if (tag.getDatabaseName() != null) {
                taskObjectType = TaskObjectType.DATABASE;
            } else if (tag.getTenantId() != null) {
                taskObjectType = TaskObjectType.OB_TENANT;
            } else if (tag.getClusterId() != null) {
                taskObjectType = TaskObjectType.OB_CLUSTER;
            } else if (tag.getArbitrationServiceId() != null) {
                taskObjectType = TaskObjectType.OB_ARBITRATION_SERVICE;
            } else if (tag.getArbitrationServiceGroupId() != null) {
                taskObjectType = TaskObjectType.OB_ARBITRATION_SERVICE_GROUP;
            } else if (tag.getObproxyServerId() != null) {
                taskObjectType = TaskObjectType.OBPROXY_SERVER;
            } else if (tag.getObproxyClusterId() != null) {
                taskObjectType = TaskObjectType.OBPROXY_CLUSTER;
            } else if (tag.getBinlogServerId() != null) {
                taskObjectType = TaskObjectType.BINGLOG_SERVER;
            } else if (tag.getBinlogClusterId() != null) {
                taskObjectType = TaskObjectType.BINGLOG_CLUSTER;
            } else if (tag.getLogserviceServerId() != null) {
                taskObjectType = TaskObjectType.LOG_SERVICE_SERVER;
            } else if (tag.getLogserviceClusterId() != null) {
                taskObjectType = TaskObjectType.LOG_SERVICE_CLUSTER;
            } else if (tag.getHostId() != null) {
                taskObjectType = TaskObjectType.HOST;
            }
        }
        return taskObjectType;
    }

    public String getObjectName() {
        // This guard is needed because a switch on a null enum throws a NullPointerException.
        if (objectType == null || objectType == TaskObjectType.NONE) {
            return null;
        }
        switch (objectType) {
            case HOST:
            case OB_SERVER:
            case OBPROXY_SERVER:
            case BINGLOG_SERVER:
            case LOG_SERVICE_SERVER:
                // All server-like types share the svrIp value, so two objects of different types
                // can report the same name.
                return svrIp;
            case OB_ZONE:
                return zoneName;
            case TENANT_BINLOG_SERVICE:
                return binlogInstanceName;
            case OB_TENANT:
                return tenantName;
            case OB_CLUSTER:
                // String concatenation turns nulls into the text "null", so clusterName "c1" with
                // obClusterId 12 gives "c1:12", and a missing id gives "c1:null".
                return clusterName + ":" + obClusterId;
            case OB_ARBITRATION_SERVICE:
                // svrIp "h" with port 5 yields "h:5".
                return svrIp + ":" + arbitrationServiceSvrPort;
            case OB_ARBITRATION_SERVICE_GROUP:
                return arbitrationServiceGroupName;
            case OBPROXY_CLUSTER:
                return obproxyClusterName;
            case BINGLOG_CLUSTER:
                return binlogClusterName;
            case DATABASE:
                return databaseName;
            case TABLE:
                return tableName;
            case LOG_SERVICE_CLUSTER:
                return logserviceClusterName;
            // Enum constants not listed above fall through to null.
            default:
                return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, so equals(null) is false without a separate
        // check.
        if (!(o instanceof InstanceFullTag)) {
            return false;
        }
        InstanceFullTag that = (InstanceFullTag) o;
        return Objects.equals(clusterName, that.clusterName)
                && Objects.equals(clusterId, that.clusterId)
                && Objects.equals(obClusterId, that.obClusterId)
                && clusterType == that.clusterType
                && Objects.equals(zoneName, that.zoneName)
                && Objects.equals(tenantName, that.tenantName)
                && Objects.equals(tenantId, that.tenantId)
                && Objects.equals(obTenantId, that.obTenantId)
                && tenantMode == that.tenantMode
                && tenantRole == that.tenantRole
                && Objects.equals(obVersion, that.obVersion)
                && Objects.equals(serverId, that.serverId)
                && Objects.equals(arbitrationServiceId, that.arbitrationServiceId)
                && Objects.equals(arbitrationServiceGroupName, that.arbitrationServiceGroupName)
                && Objects.equals(arbitrationServiceGroupId, that.arbitrationServiceGroupId)
                && Objects.equals(arbitrationServiceSvrPort, that.arbitrationServiceSvrPort)
                && Objects.equals(obproxyClusterName, that.obproxyClusterName)
                && Objects.equals(obproxyClusterId, that.obproxyClusterId)
                && Objects.equals(obproxyServerId, that.obproxyServerId)
                && Objects.equals(hostId, that.hostId)
                && Objects.equals(svrIp, that.svrIp)
                && objectType == that.objectType
                && Objects.equals(deleted, that.deleted)
                && Objects.equals(binlogClusterName, that.binlogClusterName)
                && Objects.equals(binlogClusterId, that.binlogClusterId)
                && Objects.equals(binlogServerId, that.binlogServerId)
                && Objects.equals(tenantBinlogServiceId, that.tenantBinlogServiceId)
                && Objects.equals(binlogInstanceName, that.binlogInstanceName)
                && Objects.equals(logserviceClusterName, that.logserviceClusterName)
                && Objects.equals(logserviceClusterId, that.logserviceClusterId)
                && Objects.equals(logserviceZoneName, that.logserviceZoneName)
                && Objects.equals(logserviceServerId, that.logserviceServerId)
                && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(tableName, that.tableName);
    }

    @Override
    public int hashCode() {
        // The hashed fields are the same as those compared in equals, so equal objects always
        // produce equal hash codes; Objects.hash accepts null elements.
        return Objects
                .hash(clusterName, clusterId, obClusterId, clusterType, zoneName, tenantName, tenantId, obTenantId,
                        tenantMode, tenantRole, obVersion, serverId, arbitrationServiceId, arbitrationServiceGroupName,
                        arbitrationServiceGroupId, arbitrationServiceSvrPort, obproxyClusterName, obproxyClusterId,
                        obproxyServerId, hostId, svrIp, objectType, deleted, binlogClusterName, binlogClusterId,
                        binlogServerId, tenantBinlogServiceId, binlogInstanceName, databaseName, tableName,
                        logserviceClusterName, logserviceClusterId, logserviceZoneName, logserviceServerId);
    }

}
