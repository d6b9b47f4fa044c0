package com.veldevel.ocp.core.mc.enums;

/**
 * Status of a management instance as recorded in a metadb.
 */
public enum OcpClusterStatus {
    NORMAL,
    SWITCHING,
    OFFLINE,
    ABANDONED
}
