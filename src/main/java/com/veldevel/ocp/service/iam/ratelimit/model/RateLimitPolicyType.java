/*
 * Resolves a single lower-case policy name; the FIXED_WINDOW in the enums package uses upper-case
 * text instead.
 */
package com.veldevel.ocp.service.iam.ratelimit.model;

import lombok.Getter;

public enum RateLimitPolicyType {
    FIXED_WINDOW("fixed_window");

    @Getter
    private final String name;

    RateLimitPolicyType(String name) {
        this.name = name;
    }

    public static RateLimitPolicyType of(String name) {
        for (RateLimitPolicyType controlType : values()) {
            if (controlType.name.equals(name)) {
                return controlType;
            }
        }
        // Throws java.lang.IllegalArgumentException with a formatted message instead of an error
        // code; null input also ends here because equals is called on the constant's name.
        throw new IllegalArgumentException(String.format("unknown policy type:%s", name));
    }
}
