/*
 * Moves one obproxy cluster's lock status from a former status to a target status, with subclasses
 * supplying both values. run reads the cluster from its context entry as JSON. When the cluster
 * belongs to the current ocp cluster, the status is written through the local DAO; otherwise
 * McOperationTaskHelper is called with the former and target statuses. rollback takes the same two
 * paths with the statuses swapped, so a subclass only has to define the pair.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractMcObProxyClusterLockOperationTask implements Subtask {

    /**
     * Status that run writes; rollback writes this subtask's getFormerStatus instead.
     */
    public abstract ObproxyClusterLockStatus getTargetStatus();

    public abstract ObproxyClusterLockStatus getFormerStatus();

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // This subtask's value for the cluster infos key holds one obproxy cluster serialized as
        // JSON.
        String obProxyJson = ContextUtils.getContextParallelValue(ctx, ContextKey.MC_OBPROXY_CLUSTER_INFOS);
        ObproxyCluster obproxyCluster = JsonUtils.fromJson(obProxyJson, ObproxyCluster.class);

        log.info("Begin to update obproxy cluster:{} lock status to:{}", obproxyCluster.getName(), getTargetStatus());
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // The JSON must include the cluster's ocp cluster. An id equal to the current ocp cluster
        // id takes the local DAO path, and any other id takes the remote helper.
        if (currentOcpClusterId.equals(obproxyCluster.getOcpCluster().getId())) {
            updateLocalObProxyClusterLockStatus(obproxyCluster, getTargetStatus());
        } else {
            // The remote call gets the former status before the target status; rollback passes
            // them the other way round.
            McOperationTaskHelper.updateRemoteObProxyClusterLockStatus(obproxyCluster.getId(),
                    obproxyCluster.getOcpCluster().getId(), ctx, getFormerStatus(), getTargetStatus());
        }
        log.info("Success to update obproxy cluster:{} status to:{}", obproxyCluster.getName(), getTargetStatus());
        return ctx;
    }

    private void updateLocalObProxyClusterLockStatus(ObproxyCluster obproxyCluster, ObproxyClusterLockStatus status) {
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        // The local write sets the status directly, and no former status is passed on this path.
        obproxyDaoManager.updateObproxyClusterLockStatus(obproxyCluster.getId(), status);
    }

    @Override
    public Context rollback(Context ctx) {
        String obProxyJson = ContextUtils.getContextParallelValue(ctx, ContextKey.MC_OBPROXY_CLUSTER_INFOS);
        ObproxyCluster obproxyCluster = JsonUtils.fromJson(obProxyJson, ObproxyCluster.class);

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // Mirrors run: the local path writes the former status back, and the remote call gets the
        // target and former statuses in swapped order.
        if (currentOcpClusterId.equals(obproxyCluster.getOcpCluster().getId())) {
            updateLocalObProxyClusterLockStatus(obproxyCluster, getFormerStatus());
        } else {
            McOperationTaskHelper.updateRemoteObProxyClusterLockStatus(obproxyCluster.getId(),
              obproxyCluster.getOcpCluster().getId(), ctx, getTargetStatus(), getFormerStatus());
        }
        return ctx;
    }

    /**
     * Nothing to stop: each run is a single status update.
     */
    @Override
    public void cancel() {

    }
}
