package com.veldevel.ocp.core.constant.iam;

/**
 * Kind of resource that permissions are granted on. Actions are written "TYPE:OPERATION", with
 * the value as TYPE, for example "CLUSTER:READ".
 */
public enum ResourceType {
    CLUSTER,
    TENANT,
    HOST,
    OBPROXY,
    BINLOG,
    LOG_SERVICE,
    ARBITRATION,
    SCHEDULE_TASK,
    SOP_TASK,
    USER,
    ;

    /**
     * The constant name.
     */
    public String getValue() {
        return name();
    }
}
