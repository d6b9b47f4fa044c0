/*
 * Chooses the zone to work on from ZONE_NAMES and stores it as ZONE_NAME. It then copies that
 * zone's host ids, server ids and replica type from per-zone keys into the generic context keys.
 * The first run picks the first zone, and each later run moves to the next zone, wrapping to the
 * start. Running it repeatedly therefore walks the zones in turn. The per-zone keys come from the
 * static helpers, so whoever fills them must build the keys the same way.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SetZoneContextTask implements Subtask {
    private static final String HOST_IDS_SUFFIX = ".host_ids";
    private static final String SERVER_IDS_SUFFIX = ".server_ids";
    private static final String REPLICA_TYPE_SUFFIX = ".replica_type";

    @Override
    public String getName() {
        return "Set zone context";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        Long obClusterId = ContextUtils.getContextLongValue(c, ContextKey.OB_CLUSTER_ID);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        List<String> zones = ContextUtils.getContextList(c, ContextKey.ZONE_NAMES);
        String operatingZone = ContextUtils.getContextValue(c, ContextKey.ZONE_NAME);

        // With no ZONE_NAME yet, the first listed zone is used. An empty ZONE_NAMES list makes
        // get(0) throw IndexOutOfBoundsException.
        if (operatingZone == null) {
            operatingZone = zones.get(0);
        } else {
            // move on to the zone after the current one, wrapping around
            int idx = 0;
            // Example with [z1, z2, z3]: if the current zone is z1, idx becomes 1 and z2 is
            // chosen; if it is z3, idx becomes 3, 3 % 3 = 0 and z1 is chosen. If the current zone
            // is not in the list, the loop finds no match and the zone stays unchanged.
            for (String zone : zones) {
                idx++;
                if (zone.equals(operatingZone)) {
                    operatingZone = zones.get(idx % zones.size());
                    c.put(ContextKey.ZONE_NAME, operatingZone);
                    break;
                }
            }
        }

        // setup the current operate zone
        c.put(ContextKey.ZONE_NAME, operatingZone);
        log.info("set operating zone to {}", operatingZone);

        List<String> allHosts = c.getList(hostIdsKey(obClusterId, clusterName, operatingZone));
        // HOST_IDS is overwritten only when this zone has a non-empty list. Otherwise it keeps
        // whatever value it already had, possibly from the previous zone. The same holds for
        // SERVER_IDS and REPLICA_TYPE below.
        if (CollectionUtils.isNotEmpty(allHosts)) {
            c.putList(ContextKey.HOST_IDS, allHosts);
            log.info("set zone context, zoneName={}, hostIds={}", operatingZone, allHosts);
        }

        List<String> allServerIds = c.getList(serverIdsKey(obClusterId, clusterName, operatingZone));
        if (CollectionUtils.isNotEmpty(allServerIds)) {
            c.putList(ContextKey.SERVER_IDS, allServerIds);
            log.info("set zone context, zoneName={}, serverIds={}", operatingZone, allServerIds);
        }

        // The replica type key is built from the zone name alone, without the cluster id or name.
        String replicaType = c.get(replicaTypeKey(operatingZone));
        if (StringUtils.isNotEmpty(replicaType)) {
            c.put(ContextKey.REPLICA_TYPE, replicaType);
            log.info("set zone context, zoneName={}, replicaType={}", operatingZone, replicaType);
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    /**
     * Example: hostIdsKey(1L, "c1", "z1") returns "1.c1.z1.host_ids". A null id becomes the text
     * "null" through string concatenation.
     */
    public static String hostIdsKey(Long obClusterId, String clusterName, String zoneName) {
        return obClusterId + "." + clusterName + "." + zoneName + HOST_IDS_SUFFIX;
    }

    public static String serverIdsKey(Long obClusterId, String clusterName, String zoneName) {
        return obClusterId + "." + clusterName + "." + zoneName + SERVER_IDS_SUFFIX;
    }

    /**
     * Example: replicaTypeKey("z1") returns "z1.replica_type".
     */
    public static String replicaTypeKey(String zoneName) {
        return zoneName + REPLICA_TYPE_SUFFIX;
    }
}
