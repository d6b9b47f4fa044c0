package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObZoneStatus {
    RUNNING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    DELETING,
    DELETED,
    ;

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static ObZoneStatus fromValue(String value) {
        return valueOf(value);
    }
}
