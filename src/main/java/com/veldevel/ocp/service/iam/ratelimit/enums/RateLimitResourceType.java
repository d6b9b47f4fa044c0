/*
 * Declares the single resource type that rate limits use, with a description for display.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

import com.veldevel.ocp.common.util.StringUtils;

public enum RateLimitResourceType {
    OBSTACK_SERVICE("obstack服务");

    private String desc;

    RateLimitResourceType(String desc) {
        this.desc = desc;
    }

    /**
     * Compares against the constant name, not its description, so only the exact text
     * "OBSTACK_SERVICE" returns true.
     */
    public static boolean isObStackResourceType(String resourceType) {
        return StringUtils.equals(OBSTACK_SERVICE.name(), resourceType);
    }

    public String getDesc() {
        return desc;
    }
}
