package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Role of a cluster in a primary/standby setup.
 */
public enum ObClusterType {
    PRIMARY,
    STANDBY,
    ;

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static ObClusterType fromValue(String value) {
        return valueOf(value);
    }

    public boolean isPrimary() {
        return this == PRIMARY;
    }
}
