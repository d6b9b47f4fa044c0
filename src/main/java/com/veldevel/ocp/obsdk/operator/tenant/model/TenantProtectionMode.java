package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Getter;

/**
 * Protection mode of a primary tenant towards its standbys. The value is the SQL text.
 */
@Getter
public enum TenantProtectionMode {
    MAXIMUM_PERFORMANCE("MAXIMUM PERFORMANCE"),
    MAXIMUM_AVAILABILITY("MAXIMUM AVAILABILITY"),
    ;

    private final String value;

    TenantProtectionMode(String value) {
        this.value = value;
    }

    /**
     * Accepts the SQL text or the constant name, in any case; throws for anything else.
     */
    public static TenantProtectionMode fromText(String text) {
        for (TenantProtectionMode mode : values()) {
            if (mode.value.equalsIgnoreCase(text) || mode.name().equalsIgnoreCase(text)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("unknown tenant protection mode: " + text);
    }
}
