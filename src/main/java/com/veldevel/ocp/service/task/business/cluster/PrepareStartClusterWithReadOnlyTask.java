/*
 * Prepares starting a cluster in read-only mode. run and retry do nothing and return the Context
 * as given, and rollback marks the cluster under CLUSTER_ID as ABANDONED.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

public class PrepareStartClusterWithReadOnlyTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare start cluster with read only";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // Rollback writes ABANDONED rather than the RUNNING that the other rollbacks here restore,
        // so a rolled-back read-only start does not return the cluster to RUNNING.
        clusterDaoManager.updateCluster(clusterId, ObClusterStatus.ABANDONED);
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
