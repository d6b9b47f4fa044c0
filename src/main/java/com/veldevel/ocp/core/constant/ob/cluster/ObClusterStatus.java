package com.veldevel.ocp.core.constant.ob.cluster;

public enum ObClusterStatus {
    CREATING,
    RUNNING,
    UNAVAILABLE,
    OPERATING,
    STARTING,
    STOPPING,
    STOPPED,
    RESTARTING,
    SWITCHOVER,
    SSL_ENABLING,
    SSL_DISABLING,
    JVM_ENV_ENABLING,
    JVM_ENV_DISABLING,
    JVM_ENV_MODIFYING,
    AK_ROTATING,
    ABANDONED,
    DELETING,
    MOVINGOUT,
    MOVED_OUT,
    ;

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static ObClusterStatus fromValue(String value) {
        return valueOf(value);
    }

    public String getValue() {
        return name();
    }

    /**
     * True for a former primary left behind by a failover.
     */
    public boolean isAbandoned() {
        return this == ABANDONED;
    }

    /**
     * False while the cluster is not serving: being created, started, stopped, deleted or moved
     * out, already stopped, moved out or abandoned, or found unavailable.
     */
    public boolean canBeConnected() {
        switch (this) {
            case CREATING:
            case UNAVAILABLE:
            case STARTING:
            case STOPPING:
            case STOPPED:
            case ABANDONED:
            case DELETING:
            case MOVINGOUT:
            case MOVED_OUT:
                return false;
            default:
                return true;
        }
    }
}
