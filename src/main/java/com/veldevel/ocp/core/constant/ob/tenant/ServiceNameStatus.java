package com.veldevel.ocp.core.constant.ob.tenant;

/**
 * Whether a tenant's service name is in force, or invalid (for example because it conflicts with
 * another tenant's).
 */
public enum ServiceNameStatus {
    VALID,
    INVALID,
    ;

    public boolean isValid() {
        return this == VALID;
    }
}
