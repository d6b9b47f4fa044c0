package com.veldevel.ocp.obops.tenant.util;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.util.LocalityUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks on tenant settings.
 */
public class TenantValidateUtils {

    private static final Pattern REPLICA_COUNT = Pattern.compile("\\{(\\d+)\\}");

    /**
     * An arbitration service can serve a tenant whose full replicas are two or four: it casts the
     * deciding vote when half of them are lost.
     */
    public static boolean checkArbitrationTenantLocality(String locality) {
        if (locality == null || locality.isBlank()) {
            return false;
        }
        int fullReplicas = 0;
        for (String entry : locality.split(",")) {
            int at = entry.indexOf('@');
            if (at < 0) {
                continue;
            }
            String type = entry.substring(0, at).trim();
            Matcher count = REPLICA_COUNT.matcher(type);
            int replicas = count.find() ? Integer.parseInt(count.group(1)) : 1;
            String typeName = LocalityUtils.buildReplicaTypeMap(type + "@z").get("z");
            if (ReplicaType.fromValue(typeName) == ReplicaType.FULL) {
                fullReplicas += replicas;
            }
        }
        return fullReplicas == 2 || fullReplicas == 4;
    }
}
