package com.veldevel.ocp.odpsdk.enums;

/**
 * Level a proxy configuration item is set on: for the whole proxy or for one cluster.
 */
public enum ConfigLevel {
    LEVEL_GLOBAL,
    LEVEL_CLUSTER,
}
