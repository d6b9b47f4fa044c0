/*
 * State of a tenant: in normal service, or moved out.
 */
package com.veldevel.ocp.core.constant.ob.tenant;

public enum TenantStatus {
    NORMAL,
    MOVED_OUT,
}
