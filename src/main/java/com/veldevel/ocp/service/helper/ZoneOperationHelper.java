/*
 * Publishes, for every zone of a cluster, the ids of its non-deleted servers and of the hosts they
 * run on into a task context. The entries go under keys built by SetZoneContextTask from cluster
 * id, cluster name and zone name, so later tasks can read them per zone.
 */
package com.veldevel.ocp.service.helper;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.service.task.business.zone.SetZoneContextTask;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ZoneOperationHelper {

    public static void setZoneContext(ObClusterEntity clusterEntity, Context context) {
        Long obClusterId = clusterEntity.getObClusterId();
        String clusterName = clusterEntity.getName();
        List<ObZoneEntity> zones = clusterEntity.getZones();
        // The zone list must not be null; a zone with no live servers still gets two empty lists.
        for (ObZoneEntity zoneEntity : zones) {
            log.debug("zoneEntity={}", zoneEntity);
            log.debug("servers={}", zoneEntity.getServers());

            // Both lists apply the same filter to the same server list, so position i in each
            // refers to the same server.
            List<String> serverIds = zoneEntity.getServers().stream()
                .filter(ObServerEntity::isNotDeleted)
                .map(ObServerEntity::getId)
                .map(String::valueOf)
                .collect(Collectors.toList());

            List<String> hostIds = zoneEntity.getServers().stream()
                .filter(ObServerEntity::isNotDeleted)
                .map(ObServerEntity::getHostId)
                .map(String::valueOf)
                .collect(Collectors.toList());

            String zoneName = zoneEntity.getName();
            log.debug("hostIds={}", hostIds);
            log.debug("serverIds={}", serverIds);
            // Two zones with the same name in one cluster would produce the same keys, and the
            // later zone's lists would replace the earlier ones.
            context.putList(SetZoneContextTask.hostIdsKey(obClusterId, clusterName, zoneName), hostIds);
            context.putList(SetZoneContextTask.serverIdsKey(obClusterId, clusterName, zoneName), serverIds);
        }
    }

}
