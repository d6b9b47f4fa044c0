package com.veldevel.ocp.core.constant.compute;

/**
 * When an agent process runs: always, or only while a given service is deployed on the host.
 */
public enum HostAgentProcessStartMode {
    ALWAYS,
    OB_DEPLOYED,
    OB_PROXY_DEPLOYED,
    BINLOG_SERVICE_DEPLOYED,
    LOG_SERVICE_DEPLOYED,
}
