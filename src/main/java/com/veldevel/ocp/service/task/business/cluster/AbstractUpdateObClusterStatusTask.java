/*
 * Updates the stored status of the cluster that the subclass picks to the TARGET_CLUSTER_STATUS
 * value in the context. Rollback restores the FORMER_CLUSTER_STATUS value if one was put there.
 * Both directions find the cluster through getClusterId, so the restore hits the changed cluster
 * only when that method returns the same id for the same context.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Moves one cluster to TARGET_CLUSTER_STATUS; rollback moves it to FORMER_CLUSTER_STATUS when the
 * context holds one. Subclasses say which cluster.
 */
@Slf4j
public abstract class AbstractUpdateObClusterStatusTask implements Subtask {

    /**
     * Called by both run and rollback, so it must give the same id for a given context.
     */
    protected abstract Long getClusterId(Context context);

    @Override
    public String getName() {
        return "Update ob cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = getClusterId(context);
        // The target is kept in the context as a string and converted with fromValue before the
        // update.
        ObClusterStatus target = ObClusterStatus.fromValue(context.get(ContextKey.TARGET_CLUSTER_STATUS));
        log.info("Update status of cluster {} to {}", clusterId, target);
        Beans.clusterDaoManager().updateCluster(clusterId, target);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String former = context.get(ContextKey.FORMER_CLUSTER_STATUS);
        // With no former status in the context, rollback changes nothing and just returns the
        // context.
        if (former != null) {
            Long clusterId = getClusterId(context);
            log.info("Restore status of cluster {} to {}", clusterId, former);
            Beans.clusterDaoManager().updateCluster(clusterId, ObClusterStatus.fromValue(former));
        }
        return context;
    }

    /**
     * Nothing to interrupt: each direction makes a single update call.
     */
    @Override
    public void cancel() {
    }
}
