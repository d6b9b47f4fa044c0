/*
 * Records each zone's architecture on the cluster by looking up the host of the zone's first
 * server and writing that host's architecture through ClusterDaoManager. Zones without servers are
 * skipped and keep their stored value. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class UpdateZoneArchTask implements Subtask {
    @Override
    public String getName() {
        return "Update zone arch";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        log.info("Begin to update zone's architecture, cluster id:{}", clusterId);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Zones are handled one at a time, so if a host lookup fails, zones updated earlier in the
        // loop keep their new values.
        for (ObZoneEntity zone : obClusterEntity.getZones()) {
            List<ObServerEntity> servers = zone.getServers();
            if (CollectionUtils.isNotEmpty(servers)) {
                // the zone's architecture is taken from the host of its first server
                ObServerEntity serverEntity = servers.get(0);
                // Only the first server's host is consulted; the other servers in the zone do not
                // affect the stored value.
                Host host = Beans.hostService().findHost(serverEntity.getHostId());
                clusterDaoManager.updateZoneArch(clusterId, zone.getName(), host.getArchitecture());
                log.info("Success to update zone:{} architecture to {}", zone.getName(), host.getArchitecture());
            }
        }
        return ctx;
    }

    /**
     * The previous architectures are not recorded, so nothing is restored.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }
}
