package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Whether a cluster's record is kept in sync with the cluster itself. DISABLED_WITH_READ_ONLY
 * also marks the cluster read-only.
 */
public enum ObSyncStatus {
    VALID,
    DISABLED,
    DISABLED_WITH_READ_ONLY,
    ;

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static ObSyncStatus fromValue(String value) {
        return valueOf(value);
    }

    public String getValue() {
        return name();
    }

    public boolean isReadOnly() {
        return this == DISABLED_WITH_READ_ONLY;
    }
}
