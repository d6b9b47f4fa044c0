/*
 * Flattens a tenant alarm target into BinlogOBTenant records keyed by metadb cluster and tenant
 * id. Each record carries both the metadb ids and the ids the cluster itself knows, together with
 * the cluster and tenant names.
 */
package com.veldevel.ocp.alarm.helper;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetCluster;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.AlarmTargetTenant;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance.BinlogOBTenant;

import java.util.HashMap;
import java.util.Map;

public final class AlarmTargetHelper {

    private AlarmTargetHelper() {}

    /**
     * The tenants of a tenant target by "clusterId-tenantId" (metadb ids, e.g. "1-1001"); the first
     * of a repeated key is kept. Empty for a null target.
     */
    public static Map<String, BinlogOBTenant> uniqueTenatsByClusterIdTenantId(AlarmTarget tenantTarget) {
        Map<String, BinlogOBTenant> result = new HashMap<>();
        if (tenantTarget == null || tenantTarget.getIncludeTargets() == null) {
            return result;
        }
        for (AlarmTargetInstance instance : tenantTarget.getIncludeTargets()) {
            AlarmTargetCluster cluster = instance.getCluster();
            // An instance with no cluster cannot form a key, and one with no tenants has nothing
            // to add, so both are skipped.
            if (cluster == null || instance.getTenants() == null) {
                continue;
            }
            for (AlarmTargetTenant tenant : instance.getTenants()) {
                // A null id formats as "null" under %d, e.g. "null-1001". Tenants whose ids are
                // missing in the same way therefore share a key, and only the first of them is
                // kept.
                result.putIfAbsent(String.format("%d-%d", cluster.getClusterId(), tenant.getTenantId()),
                        BinlogOBTenant.builder()
                                .obClusterId(cluster.getObClusterId())
                                .clusterId(cluster.getClusterId())
                                .clusterName(cluster.getName())
                                .obTenantId(tenant.getObTenantId())
                                .tenantId(tenant.getTenantId())
                                .tenantName(tenant.getName())
                                .build());
            }
        }
        return result;
    }
}
