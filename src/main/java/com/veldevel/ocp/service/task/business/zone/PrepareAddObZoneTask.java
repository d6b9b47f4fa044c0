/*
 * Subtask that prepares adding zones. run writes RUNNING as the target status of the cluster, the
 * zone and the server into the context for later subtasks. rollback sets the cluster's stored
 * status back to RUNNING, then deletes the zone and server records of every name in ZONE_NAMES.
 */
package com.veldevel.ocp.service.task.business.zone;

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

@Slf4j
public class PrepareAddObZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare add zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        // Statuses are stored as the enum's toString form, so readers must compare them as
        // strings.
        context.put(ContextKey.TARGET_CLUSTER_STATUS.getValue(), ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS.getValue(), ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_SERVER_STATUS.getValue(), ObServerStatus.RUNNING.toString());
        return context;
    }

    /**
     * run writes only fixed values, so a retry yields the same context as the first run.
     */
    @Override
    public Context retry(Context ctx) {
        return run(ctx);
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        List<String> zoneNames = ContextUtils.getContextList(context, ContextKey.ZONE_NAMES);

        log.info("begin to rollback");
        ObClusterStatus status = ObClusterStatus.RUNNING;

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The cluster status is updated before any zone deletion, so it stays RUNNING even when a
        // deletion below fails.
        clusterDaoManager.updateCluster(clusterId, status);
        log.info("clusterId={}, set status to {}", clusterId, status);
        // Every zone is processed even if an earlier one fails; a failure is logged and rethrown
        // after all zones have been tried.
        RuntimeException failure = null;
        // Example: with zones [z1, z2, z3] and only z2 failing, z1 and z3 are still deleted and
        // z2's exception is thrown at the end. When several zones fail, only the last exception is
        // thrown.
        for (String zone : zoneNames) {
            try {
                clusterDaoManager.deleteZoneAndServer(clusterId, zone);
            } catch (RuntimeException ex) {
                log.warn("delete zone and server failed, zone={}, message={}", zone, ex.getMessage());
                failure = ex;
            }
        }
        if (failure != null) {
            throw failure;
        }

        log.info("rollback finished.");
        return context;
    }
}
