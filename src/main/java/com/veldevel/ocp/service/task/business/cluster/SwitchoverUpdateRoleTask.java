/*
 * Finishes a switchover in the metadb. The cluster under PRIMARY_CLUSTER_ID becomes STANDBY, the
 * cluster under STANDBY_CLUSTER_ID becomes PRIMARY, and both are set RUNNING. When multi-cluster
 * mode is on, the same role swap is pushed to the leader's multi-cluster records. A cluster-cache
 * refresh event is then published for the name in the context. Rollback does nothing, so a later
 * failure leaves the swapped roles in place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

public class SwitchoverUpdateRoleTask implements Subtask {
    @Override
    public String getName() {
        return "Switchover Update Role Task";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        // Both ids arrive as strings. Long.parseLong throws NumberFormatException on a missing or
        // non-numeric value, so the task fails before any record changes.
        String primaryClusterIdStr = ctx.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());
        String standbyClusterIdStr = ctx.get(ContextKey.STANDBY_CLUSTER_ID.getValue());
        Long primaryClusterId = Long.parseLong(primaryClusterIdStr);
        Long standbyClusterId = Long.parseLong(standbyClusterIdStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Types are swapped before statuses are set, and the former primary ends up STANDBY while
        // the former standby ends up PRIMARY.
        clusterDaoManager.updateClusterType(primaryClusterId, ObClusterType.STANDBY);
        clusterDaoManager.updateClusterType(standbyClusterId, ObClusterType.PRIMARY);
        clusterDaoManager.updateCluster(primaryClusterId, ObClusterStatus.RUNNING);
        clusterDaoManager.updateCluster(standbyClusterId, ObClusterStatus.RUNNING);

        OcpClusterProperty ocpClusterProperty = BeanUtils.getBean(OcpClusterProperty.class);
        // The leader's copy is updated only in multi-cluster mode; otherwise the metadb change
        // above is the whole swap.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            updateMcObClusterType(clusterDaoManager, primaryClusterId, standbyClusterId);
        }
        // The refresh event carries only the context's cluster name, not the two ids.
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        DistributedEventPublisher distributedEventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        return ctx;
    }

    /**
     * Reads both clusters back by id and sends each one's obClusterId to the leader's operation
     * manager. The primary's name is used for both calls, so both updates are keyed by that one
     * name with each cluster's own obClusterId.
     */
    private void updateMcObClusterType(ClusterDaoManager clusterDaoManager, Long primaryClusterId,
            Long standbyClusterId) {
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(primaryClusterId);
        ObClusterEntity standby = clusterDaoManager.nullSafeGetCluster(standbyClusterId);
        String clusterName = primary.getName();
        McObClusterOperationManager obClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        obClusterOperationManager.updateMcObClusterType(clusterName, primary.getObClusterId(), ObClusterType.STANDBY);
        obClusterOperationManager.updateMcObClusterType(clusterName, standby.getObClusterId(), ObClusterType.PRIMARY);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
