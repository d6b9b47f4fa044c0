/*
 * Lists the rate-limit policy kinds by their upper-case string names and resolves them from text.
 * When no name matches exactly, it fails with the core IllegalArgumentException and the
 * policy-type error code.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum RateLimitPolicyType {
    FIXED_WINDOW("FIXED_WINDOW"),
    FIXED_CONFIG_WINDOW("FIXED_CONFIG_WINDOW");

    @Getter
    private final String name;

    RateLimitPolicyType(String name) {
        this.name = name;
    }

    /**
     * Compares enum references, so a null argument or FIXED_CONFIG_WINDOW returns false.
     */
    public static boolean isFixedWindowPolicy(RateLimitPolicyType policyType) {
        return FIXED_WINDOW == policyType;
    }

    /**
     * The match is case-sensitive, so "fixed_window" is rejected here, and null input also ends in
     * the exception.
     */
    public static RateLimitPolicyType of(String name) {
        for (RateLimitPolicyType controlType : values()) {
            if (controlType.name.equals(name)) {
                return controlType;
            }
        }
        log.warn("unsupported policy type:{}", name);
        throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_POLICY_TYPE_UNSUPPORTED, new Object[] {name});
    }
}
