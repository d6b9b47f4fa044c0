package com.veldevel.ocp.core.constant.obproxy;

/**
 * Status of a proxy cluster, derived from its servers. EMPTY means it has none; NODE_CRASH that
 * some of them are unavailable.
 */
public enum ObproxyClusterStatus {
    CREATING,
    RUNNING,
    OPERATING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    SSL_ENABLING,
    SSL_UPDATING,
    SSL_DISABLING,
    UNAVAILABLE,
    NODE_CRASH,
    EMPTY,
    DELETING,
}
