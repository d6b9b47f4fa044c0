package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObServerStatus {
    RUNNING,
    UNAVAILABLE,
    STARTING,
    RESTARTING,
    REINSTALLING,
    SERVICE_STOPPING,
    SERVICE_STOPPED,
    PROCESS_STOPPING,
    PROCESS_STOPPED,
    DELETING,
    DELETED,
    ;

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static ObServerStatus fromValue(String value) {
        return valueOf(value);
    }
}
