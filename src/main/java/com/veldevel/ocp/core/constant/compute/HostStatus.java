/*
 * States of a host, including agent restart and reinstall; getValue output reads back through
 * valueOf.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    NEW,
    AVAILABLE,
    ONLINE,
    OFFLINE,
    DELETING,
    AGENT_RESTARTING,
    AGENT_REINSTALLING,
    ;

    /**
     * The constant name.
     */
    public String getValue() {
        return name();
    }
}
