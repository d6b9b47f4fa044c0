/*
 * Detaches a standby cluster from its primary by reading the cluster name, the new name to give it
 * and the OB cluster id from the context and passing them to the cluster operator's
 * disconnectStandbyCluster. The operator uses a direct connection to the cluster in CLUSTER_ID.
 * Rollback does nothing and prohibitRollback returns true, so this step is not undone.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisconnectStandbyClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Disconnect standby cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    /**
     * Builds a new direct-mode operator on each call from the CLUSTER_ID value.
     */
    public ClusterOperator getClusterOperator(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        return userObOperatorFactory.createClusterOperator(clusterId, ConnectionMode.DIRECT);
    }

    @Override
    public Context run(Context ctx) {
        log.info("begin disconnect standby cluster...");
        String clusterName = ContextUtils.getContextValue(ctx, ContextKey.CLUSTER_NAME);
        String newClusterName = ContextUtils.getContextValue(ctx, ContextKey.DISCONNECT_NEW_CLUSTER_NAME);
        // OB_CLUSTER_ID is a separate value from CLUSTER_ID: it is passed into the disconnect
        // call, while CLUSTER_ID only selects the connection.
        Long obClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OB_CLUSTER_ID);

        ClusterOperator clusterOperator = getClusterOperator(ctx);
        clusterOperator.disconnectStandbyCluster(clusterName, obClusterId, newClusterName);

        log.info("disconnect standby cluster success.");

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}

}
