/*
 * Rewrites the multi-cluster records after a failover. Every cluster id listed under
 * OB_CLUSTER_IDS is deleted for the cluster name. Then the standby cluster's type is set to
 * PRIMARY. Both writes go through the leader manager.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McObFailoverUpdateMcObClusterTask implements Subtask {


    @Override
    public String getName() {
        return "Mc ob failover update mc ob cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        List<String> obClusterIds = ctx.getList(ContextKey.OB_CLUSTER_IDS.getValue());
        Long standbyObClusterId = Long.parseLong(ctx.get(ContextKey.STANDBY_OB_CLUSTER_ID));
        McObClusterOperationManager obClusterOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        // Each id string is parsed separately, so one non-numeric entry throws partway through,
        // after earlier deletions have already run. An empty list deletes nothing.
        obClusterIds.forEach(obClusterId -> obClusterOperationManager
            .deleteByClusterNameAndObClusterId(clusterName, Long.parseLong(obClusterId)));
        // This runs only after the deletions, so the standby is marked PRIMARY last.
        obClusterOperationManager.updateMcObClusterType(clusterName, standbyObClusterId, ObClusterType.PRIMARY);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The deleted records are not restored, so rollback only logs.
        log.warn("target standby cluster has already been primary! do nothing in rollback");
        return ctx;
    }

    @Override
    public void cancel() {}

}
