package com.veldevel.ocp.alarm.model;

/**
 * What an alarm or an alarm target is about: a whole cluster, a tenant, a host, a service, or the
 * logs of a proxy or database server.
 */
public enum OcpAlarmScope {
    CLUSTER,
    TENANT,
    HOST,
    SERVICE,
    OBPROXYLOG,
    OCEANBASELOG,
    BINLOG_SERVICE
}
