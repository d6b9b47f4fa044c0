/*
 * Stores, for each zone of one cluster, the package operating system supplied in the task context.
 * run loads the cluster, parses the CLUSTER_ZONE_OS_LIST JSON into nested string maps, and takes
 * the zone-to-OS map for this cluster from ClusterZoneOsListParam. It then writes each non-blank
 * value through ClusterDaoManager, one write per matching zone. A blank, unparseable or empty
 * list, or one with no entry for this cluster, ends the step without any write, and rollback
 * changes nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.fasterxml.jackson.core.type.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.param.ClusterZoneOsListParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpdateObClusterOperatingSystemTask implements Subtask {

    @Override
    public String getName() {
        return "Update OB cluster operating system";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        Long obClusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        // The cluster is loaded before the JSON is parsed, so it is fetched even when the step
        // later finds nothing to update.
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(obClusterId);
        // Stays null unless parsing succeeds and the parsed list has an entry for this cluster;
        // the check below treats that the same as an empty map.
        Map<String, String> zone2PackageOs = null;
        String clusterZoneOsListStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ZONE_OS_LIST);
        if (StringUtils.isNotBlank(clusterZoneOsListStr)) {
            try {
                // The anonymous TypeReference keeps the full generic type, so the JSON must be an
                // object whose values are themselves objects of string values;
                // ClusterZoneOsListParam decides how the outer keys relate to cluster ids.
                Map<String, Map<String, String>> clusterZoneOsMap = JsonUtils.fromJsonToType(clusterZoneOsListStr, new TypeReference<Map<String, Map<String, String>>>() {
                }.getType());
                if (clusterZoneOsMap != null) {
                    ClusterZoneOsListParam clusterZoneOsListParam = ClusterZoneOsListParam.fromMap(clusterZoneOsMap);
                    zone2PackageOs = clusterZoneOsListParam.getZoneOsMapByClusterId(obClusterId);
                }
            } catch (Exception e) {
                log.warn("Failed to parse clusterZoneOsListStr: {}", clusterZoneOsListStr, e);
            }
        }
        if (zone2PackageOs == null || zone2PackageOs.isEmpty()) {
            log.info("zoneOsList is empty, nothing to update");
            return context;
        }
        List<UpgradeObClusterBinaryParam.ZonePackageOperatingSystem> zoneOsList = buildZoneOsList(zone2PackageOs);
        if (CollectionUtils.isNotEmpty(zoneOsList)) {
            // Looping over the cluster's own zones rather than the map keys means map entries
            // naming zones the cluster does not have are ignored.
            List<ObZoneEntity> zoneEntities = obClusterEntity.getZones();
            // An effectively final copy is needed for the lambda, because zone2PackageOs is
            // reassigned after its declaration.
            Map<String, String> finalZone2PackageOs = zone2PackageOs;
            zoneEntities.forEach(zoneEntity -> {
                String packageOperatingSystem = finalZone2PackageOs.get(zoneEntity.getName());
                // A missing or blank value leaves that zone's stored operating system unchanged.
                if (StringUtils.isNotBlank(packageOperatingSystem)) {
                    log.info("update cluster {} zone {} operating system to {}", obClusterId, zoneEntity.getName(),
                            packageOperatingSystem);
                    clusterDaoManager.updateZonePackageOs(obClusterId, zoneEntity.getName(), packageOperatingSystem);
                }
            });
        }
        return context;
    }

    /**
     * Turns each map entry into a ZonePackageOperatingSystem carrying its zone and operating
     * system, one element per entry.
     */
    private List<UpgradeObClusterBinaryParam.ZonePackageOperatingSystem> buildZoneOsList(Map<String, String> zone2PackageOs) {
        return zone2PackageOs.entrySet().stream()
                .map(entry -> UpgradeObClusterBinaryParam.ZonePackageOperatingSystem.builder()
                        .zone(entry.getKey())
                        .packageOperatingSystem(entry.getValue())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The previous operating systems are not recorded, so there is nothing to restore.
     */
    @Override
    public Context rollback(Context context) {
        log.info("don't know initial status, do nothing on rollback");
        return context;
    }
}
