package com.veldevel.ocp.service.operation.model;

import com.veldevel.ocp.core.task.common.OperationScope;

import lombok.Data;

/**
 * What an operation alarm says: the operation and its result, and the cluster, tenant, proxy,
 * log service, binlog service or host it ran on.
 */
@Data
public class CreateAlarmParams {

    private Long taskId;

    private String operationName;

    private String operator;

    private Boolean successful;

    private String failedReason;

    private String alarmType;

    private OperationScope scope;

    private String zoneName;

    private String clusterName;

    private Long obClusterId;

    private String clusterStatus;

    private String checkItem;

    private String tenantName;

    private Long obTenantId;

    private String obProxyName;

    private Long obproxyClusterId;

    private String logServiceClusterName;

    private Long logServiceClusterId;

    private String logServiceZoneName;

    private String binlogClusterName;

    private Long binlogClusterId;

    private String binlogInstanceId;

    private String hostIP;

    private String hostName;
}
