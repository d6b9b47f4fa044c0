/*
 * Moves one ob cluster's status from a former status to a target status, with subclasses supplying
 * both values. The cluster is read from its OB_CLUSTER_INFOS context entry as JSON. When the
 * cluster's ocp cluster is the current one, the status is written through ClusterDaoManager by the
 * cluster's id. Otherwise McOperationTaskHelper updates it by cluster name and ob cluster id, and
 * is given both statuses. rollback repeats this with the two statuses swapped.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractMcUpdateObClusterStatusTask implements Subtask {

    /**
     * Status written by run; getFormerStatus is the value rollback restores.
     */
    public abstract ObClusterStatus getTargetStatus();

    public abstract ObClusterStatus getFormerStatus();

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // The context entry is one ClusterInfo serialized as JSON.
        String obClusterJson = ContextUtils.getContextParallelValue(ctx, ContextKey.OB_CLUSTER_INFOS);
        ClusterInfo clusterInfo = JsonUtils.fromJson(obClusterJson, ClusterInfo.class);
        ObClusterStatus targetStatus = getTargetStatus();

        log.info("Begin to update ob cluster:{} status to:{}", clusterInfo.getName(), targetStatus);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // The JSON must carry the ocp cluster; a matching id means this ocp cluster manages the ob
        // cluster, so the write stays local.
        if (currentOcpClusterId.equals(clusterInfo.getOcpCluster().getId())) {
            updateLocalObClusterStatus(clusterInfo, targetStatus);
        } else {
            // The remote path identifies the cluster by name and ob cluster id, not by the local
            // id used in updateLocalObClusterStatus, and passes the former status first.
            McOperationTaskHelper.updateRemoteClusterStatus(clusterInfo.getName(), clusterInfo.getObClusterId(), ctx,
                    getFormerStatus(), getTargetStatus());
        }
        log.info("Success to update ob cluster:{} status to:{}", clusterInfo.getName(), targetStatus);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String obClusterJson = ContextUtils.getContextParallelValue(ctx, ContextKey.OB_CLUSTER_INFOS);
        ClusterInfo clusterInfo = JsonUtils.fromJson(obClusterJson, ClusterInfo.class);

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // Same routing as run, with the local path restoring the former status and the remote call
        // getting target then former.
        if (currentOcpClusterId.equals(clusterInfo.getOcpCluster().getId())) {
            updateLocalObClusterStatus(clusterInfo, getFormerStatus());
        } else {
            McOperationTaskHelper.updateRemoteClusterStatus(clusterInfo.getName(), clusterInfo.getObClusterId(), ctx,
              getTargetStatus(), getFormerStatus());
        }
        return ctx;
    }

    private void updateLocalObClusterStatus(ClusterInfo clusterInfo, ObClusterStatus status) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The local write sets the status directly, with no check against the former status.
        clusterDaoManager.updateCluster(clusterInfo.getId(), status);
    }

    @Override
    public void cancel() {

    }
}
