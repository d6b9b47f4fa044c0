package com.veldevel.ocp.alarm.model;

/**
 * The kind of application an alarm or an alarm target belongs to.
 */
public enum OcpAppType {
    OCP,
    OCEANBASE,
    OBPROXY,
    BINLOG,
    LOG
}
