/*
 * Prepares a standby-cluster disconnect. run and retry change nothing and hand the Context back
 * unchanged, so the task's only effect is in rollback. Rollback sets both the cluster under
 * CLUSTER_ID and the one under PRIMARY_CLUSTER_ID back to RUNNING through ClusterDaoManager.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import org.apache.commons.lang3.StringUtils;

public class PrepareDisconnectStandbyClusterTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare disconnect standby cluster";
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
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // reset the status of cluster which before updated
        String clusterIdStr = ContextUtils.getContextValue(ctx, ContextKey.CLUSTER_ID);
        String primaryClusterIdStr = ContextUtils.getContextValue(ctx, ContextKey.PRIMARY_CLUSTER_ID);
        // Both ids are checked before either update. A value that is non-empty but not numeric
        // still passes these checks and only fails later, at Long.parseLong, with
        // NumberFormatException.
        ExceptionUtils.require(StringUtils.isNotEmpty(clusterIdStr), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "clusterId");
        ExceptionUtils.require(StringUtils.isNotEmpty(primaryClusterIdStr),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "primaryClusterId");

        ClusterDaoManager clusterDaoManager =  Beans.clusterDaoManager();
        // The two updates run one after the other with nothing undoing the first. If parsing or
        // updating the primary id fails, the first cluster has already been set to RUNNING.
        clusterDaoManager.updateCluster(Long.parseLong(clusterIdStr), ObClusterStatus.RUNNING);
        clusterDaoManager.updateCluster(Long.parseLong(primaryClusterIdStr), ObClusterStatus.RUNNING);

        return ctx;
    }

    @Override
    public void cancel() {

    }
}
