package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * Whether a tenant uses the arbitration service of its cluster.
 */
public enum TenantArbitrationStatus {
    ENABLED,
    DISABLED,
    ;

    public boolean isEnabled() {
        return this == ENABLED;
    }

    public boolean isDisabled() {
        return this == DISABLED;
    }
}
