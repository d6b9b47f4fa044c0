package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * Role of a tenant in a primary/standby pair.
 */
public enum TenantRole {
    PRIMARY,
    STANDBY
}
