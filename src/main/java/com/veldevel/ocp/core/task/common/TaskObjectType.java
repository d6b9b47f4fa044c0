package com.veldevel.ocp.core.task.common;

/**
 * The kind of object a task tag points at.
 */
public enum TaskObjectType {
    NONE,
    OB_CLUSTER,
    OB_ZONE,
    OB_TENANT,
    OB_SERVER,
    OB_ARBITRATION_SERVICE,
    OB_ARBITRATION_SERVICE_GROUP,
    OBPROXY_CLUSTER,
    OBPROXY_SERVER,
    HOST,
    HOST_BATCH,
    TENANT_BINLOG_SERVICE,
    BINGLOG_SERVER,
    BINGLOG_CLUSTER,
    LOG_SERVICE_CLUSTER,
    LOG_SERVICE_SERVER,
    DATABASE,
    TABLE
}
