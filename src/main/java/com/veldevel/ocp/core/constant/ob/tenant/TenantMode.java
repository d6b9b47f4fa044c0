package com.veldevel.ocp.core.constant.ob.tenant;

import lombok.Getter;

/**
 * Compatibility mode of a tenant, with the name of its built-in administrator user.
 */
@Getter
public enum TenantMode {
    MYSQL("root"),
    ORACLE("SYS"),
    ;

    private final String superUser;

    TenantMode(String superUser) {
        this.superUser = superUser;
    }
}
