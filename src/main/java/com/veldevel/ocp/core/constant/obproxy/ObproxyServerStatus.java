/*
 * States of one proxy server, including SSL enabling, updating and disabling.
 */
package com.veldevel.ocp.core.constant.obproxy;

public enum ObproxyServerStatus {
    CREATING,
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    UPGRADING,
    SSL_ENABLING,
    SSL_UPDATING,
    SSL_DISABLING,
    UNAVAILABLE,
    DELETING,
}
