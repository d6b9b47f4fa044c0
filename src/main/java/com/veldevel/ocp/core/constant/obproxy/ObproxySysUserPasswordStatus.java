package com.veldevel.ocp.core.constant.obproxy;

/**
 * State of the password kept for a proxy's system user.
 */
public enum ObproxySysUserPasswordStatus {
    NORMAL,
}
