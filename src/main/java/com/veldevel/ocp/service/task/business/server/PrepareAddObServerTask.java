/*
 * Prepares the flow that adds observers. run only stores RUNNING as the target cluster, zone and
 * server status in the context, and retry simply repeats that. rollback sets the cluster and each
 * listed zone back to RUNNING, then deletes every server id in SERVER_IDS. It keeps going past
 * delete errors and throws the first one only after all deletes have been tried.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class PrepareAddObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare add observer";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        // The statuses are stored as the enum's toString text, not as enum values.
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_SERVER_STATUS, ObServerStatus.RUNNING.toString());
        return context;
    }

    @Override
    public Context retry(Context ctx) {
        // Rerunning writes the same three keys again, so a retry leaves the context as a first run
        // would.
        this.run(ctx);
        return ctx;
    }

    @Override
    public Context rollback(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID);
        Validate.notNull(clusterIdStr, "clusterId is null");
        Long clusterId = Long.valueOf(clusterIdStr);
        List<String> zones = ContextUtils.getContextList(context, ContextKey.ZONE_NAMES);
        // All three inputs are validated before any status change, so a rollback with no cluster,
        // zones or servers changes nothing in the store.
        Validate.notEmpty(zones, "zones is empty");
        List<Long> serverIds = ContextUtils.getContextLongList(context, ContextKey.SERVER_IDS);
        Validate.notEmpty(serverIds, "serverIds is empty");
        log.info("begin to rollback");
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterStatus clusterStatus = ObClusterStatus.RUNNING;
        // The cluster is reset first, then every zone, and server rows are deleted last.
        clusterDaoManager.updateCluster(clusterId, clusterStatus);
        log.info("cluster={}, set status to {}", clusterId, clusterStatus);
        ObZoneStatus zoneStatus = ObZoneStatus.RUNNING;
        for (String zoneName : zones) {
            clusterDaoManager.updateZone(clusterId, zoneName, zoneStatus);
            log.info("zone={}, set status to {}", zoneName, clusterStatus);
        }
        // A delete failure is logged and the remaining ids are still deleted; rollback then
        // fails with the first error.
        IllegalStateException deleteFailure = null;
        // For ids [1, 2, 3] where deleting 2 fails, ids 1 and 3 are still deleted, and the thrown
        // exception names serverId=2 and carries the original cause.
        for (Long serverId : serverIds) {
            try {
                clusterDaoManager.deleteServer(serverId);
            } catch (Exception ex) {
                log.warn("delete server failed, serverId={}, message={}", serverId, ex.getMessage());
                if (deleteFailure == null) {
                    deleteFailure = new IllegalStateException("delete server failed, serverId=" + serverId, ex);
                }
            }
        }
        // Throwing here marks the rollback as failed after every delete has been tried.
        if (deleteFailure != null) {
            throw deleteFailure;
        }
        log.info("rollback finished");
        return context;
    }
}
