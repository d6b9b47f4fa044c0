package com.veldevel.ocp.core.constant.compute;

/**
 * Kind of service deployed on a host.
 */
public enum HostServiceType {
    OB_CLUSTER,
    OB_PROXY,
    ARBITRATION,
    BACKUP_AGENT,
    RESTORE_AGENT,
    BACKUP_RESTORE_AGENT,
    BINLOG_SERVICE,
    LOG_SERVICE,
    OBLB,
    OBDNS,
    ;

    /**
     * The constant name, so valueOf reads it back.
     */
    public String getValue() {
        return name();
    }
}
