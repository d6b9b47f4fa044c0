package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * State of a tenant's service name in the cluster.
 */
public enum ServiceNameStatus {
    STARTED,
    STOPPED,
    ;

    public boolean isStarted() {
        return this == STARTED;
    }
}
