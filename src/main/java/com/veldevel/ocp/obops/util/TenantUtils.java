package com.veldevel.ocp.obops.util;

import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers for tenant parameters.
 */
public final class TenantUtils {

    private TenantUtils() {
    }

    /**
     * The locality of a tenant with these zones, for example "FULL{1}@zone1,READONLY{1}@zone2".
     * A zone without a replica type holds a full replica.
     */
    public static String buildLocality(List<CreateStandbyTenantParam.ZoneParam> zones) {
        return zones.stream()
                .map(zone -> (zone.getReplicaType() == null ? "FULL" : zone.getReplicaType().name())
                        + "{1}@" + zone.getName())
                .collect(Collectors.joining(","));
    }
}
