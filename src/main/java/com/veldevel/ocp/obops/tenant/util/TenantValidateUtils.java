package com.veldevel.ocp.obops.tenant.util;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on tenant settings.
 */
public final class TenantValidateUtils {

    private TenantValidateUtils() {}

    /**
     * Whether a tenant of this locality can use an arbitration service: it needs 2 or 4 full
     * replicas. Entries look like "F@zone1", "FULL{1}@zone2" or "R{1}@zone3".
     */
    public static boolean checkArbitrationTenantLocality(String locality) {
        if (StringUtils.isBlank(locality)) {
            return false;
        }
        long fullReplicas = Arrays.stream(locality.split(","))
                .map(entry -> StringUtils.substringBefore(entry.trim(), "@"))
                .map(type -> StringUtils.substringBefore(type, "{").trim())
                .filter(type -> "F".equalsIgnoreCase(type) || "FULL".equalsIgnoreCase(type))
                .count();
        return fullReplicas == 2 || fullReplicas == 4;
    }
}
