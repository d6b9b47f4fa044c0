package com.veldevel.ocp.core.constant.parameter;

/**
 * Scope an agent configuration parameter is set for: one host, or all hosts of a cluster.
 */
public enum ServiceType {
    HOST,
    OBCLUSTER,
}
