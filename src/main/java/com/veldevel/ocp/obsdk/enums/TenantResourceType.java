package com.veldevel.ocp.obsdk.enums;

/**
 * Resources whose use a tenant's limits cap.
 */
public enum TenantResourceType {
    LS,
    TABLET,
}
