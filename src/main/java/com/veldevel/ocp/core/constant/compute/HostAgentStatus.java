package com.veldevel.ocp.core.constant.compute;

public enum HostAgentStatus {
    AVAILABLE,
    UNAVAILABLE,
    STOPPING,
    RESTARTING,
    REINSTALLING,
    ;

    public boolean isAvailable() {
        return this == AVAILABLE;
    }

    /**
     * True while a stop, restart or reinstall of the agent is under way.
     */
    public boolean isInOperation() {
        return this == STOPPING || this == RESTARTING || this == REINSTALLING;
    }
}
