package com.veldevel.ocp.core.mc.enums;

/**
 * State of a management instance cluster in multi-cluster mode.
 */
public enum OcpClusterStatus {
    NORMAL,
    SWITCHING,
    OFFLINE,
    ABANDONED
}
