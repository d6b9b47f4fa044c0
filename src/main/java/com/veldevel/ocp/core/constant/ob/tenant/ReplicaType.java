package com.veldevel.ocp.core.constant.ob.tenant;

import lombok.Getter;

/**
 * Replica type in a tenant locality, written either in full ("FULL{1}@z1") or as its shorthand
 * ("F@z1").
 */
@Getter
public enum ReplicaType {
    FULL("FULL", "F"),
    READONLY("READONLY", "R"),
    ;

    private final String value;
    private final String shorthand;

    ReplicaType(String value, String shorthand) {
        this.value = value;
        this.shorthand = shorthand;
    }

    /**
     * Accepts the full name or the shorthand. Null or an unknown value gives null.
     */
    public static ReplicaType fromValue(String value) {
        for (ReplicaType type : values()) {
            if (type.value.equals(value) || type.shorthand.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public boolean isReadonly() {
        return this == READONLY;
    }
}
