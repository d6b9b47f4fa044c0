package com.veldevel.ocp.obsdk.accessor.standby.model;

/**
 * How a standby tenant receives the log of its primary.
 */
public enum LogTransportMode {
    NETWORK,
    LOG_BACKUP,
}
