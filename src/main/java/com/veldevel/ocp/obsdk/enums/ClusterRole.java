package com.veldevel.ocp.obsdk.enums;

/**
 * Role of a cluster in a primary/standby pair, as the cluster names it.
 */
public enum ClusterRole {
    PRIMARY,
    STANDBY,
}
