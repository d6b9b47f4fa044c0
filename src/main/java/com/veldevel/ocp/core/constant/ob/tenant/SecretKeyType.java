package com.veldevel.ocp.core.constant.ob.tenant;

import lombok.Getter;

/**
 * Transparent data encryption method of a tenant. The value is what the tenant parameter
 * tde_method holds.
 */
@Getter
public enum SecretKeyType {
    NONE("none"),
    INTERNAL("internal"),
    OBCLOUD("obcloud"),
    ;

    private final String value;

    SecretKeyType(String value) {
        this.value = value;
    }

    /**
     * Matches the value, ignoring case. Null or an unknown value gives null.
     */
    public static SecretKeyType fromValue(String value) {
        for (SecretKeyType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
