/*
 * Sets every cluster listed under CLUSTER_IDS to the status in TARGET_CLUSTER_STATUS in one batch
 * update. Rollback reads the same id list and writes FORMER_CLUSTER_STATUS instead, so both keys
 * must be in the context before a rollback.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

public class BatchUpdateObClusterStatusTask implements Subtask {
    @Override
    public String getName() {
        return "Batch update ob cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> clusterIdList = ContextUtils.getContextLongList(ctx, ContextKey.CLUSTER_IDS);
        ObClusterStatus targetStatus = ObClusterStatus.fromValue(ContextUtils.getContextValue(ctx, ContextKey
                .TARGET_CLUSTER_STATUS));
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // All clusters get the same status; the list is not checked for emptiness here.
        clusterDaoManager.batchUpdateClusterStatus(clusterIdList, targetStatus);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Restores one shared former status for the whole list, not a separate value for each
        // cluster.
        List<Long> clusterIdList = ContextUtils.getContextLongList(ctx, ContextKey.CLUSTER_IDS);
        ObClusterStatus targetStatus = ObClusterStatus.fromValue(ContextUtils.getContextValue(ctx,
                ContextKey.FORMER_CLUSTER_STATUS));
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.batchUpdateClusterStatus(clusterIdList, targetStatus);
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
