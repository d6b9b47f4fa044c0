/*
 * Sets a cluster's sync status to the value under TARGET_CLUSTER_SYNC_STATUS, and on rollback
 * restores the value under FORMER_CLUSTER_SYNC_STATUS. Both directions convert the string with
 * ObSyncStatus.fromValue and write it through ClusterDaoManager. Unlike the role update, no cache
 * refresh event is published.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObClusterSyncStatusTask implements Subtask {
    @Override
    public String getName() {
        return "Update ob cluster sync status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context ctx) {
        log.info("begin update ob cluster sync status...");

        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String targetSyncStatus = ContextUtils.getContextValue(ctx, ContextKey.TARGET_CLUSTER_SYNC_STATUS);

        // Conversion happens before the DAO is fetched, so a value fromValue cannot map stops the
        // step before any write.
        ObSyncStatus syncStatus = ObSyncStatus.fromValue(targetSyncStatus);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.updateClusterSyncStatus(clusterId, syncStatus);
        log.info("success to  update ob cluster sync status to {}", syncStatus.getValue());

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("rollback update ob cluster sync status...");

        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        // Rollback needs the former status to have been stored in the context by an earlier step;
        // run never writes it.
        String formerSyncStatus = ContextUtils.getContextValue(ctx, ContextKey.FORMER_CLUSTER_SYNC_STATUS);

        ObSyncStatus syncStatus = ObSyncStatus.fromValue(formerSyncStatus);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.updateClusterSyncStatus(clusterId, syncStatus);

        log.info("rollback to update ob cluster sync status to {} success", syncStatus.getValue());

        return ctx;
    }
}
