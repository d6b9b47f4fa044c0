/*
 * Moves a local standby OB cluster and its remote primary cluster from one status to another, with
 * subclasses choosing the pair through getFormerStatus and getTargetStatus. run sets the standby
 * to the target status first, then finds the primary through the leader multi-cluster manager and,
 * if its OCP cluster is connectable, has McOperationTaskHelper switch the remote status from
 * former to target. rollback undoes both steps in reverse order.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class McAbstractUpdatePrimaryAndStandbyStatusTask implements Subtask {

    /**
     * Status expected before run; rollback writes it back to the standby and requests it again for
     * the remote primary.
     */
    public abstract ObClusterStatus getFormerStatus();

    public abstract ObClusterStatus getTargetStatus();


    @Override
    public String getName() {
        return "Mc update primary and standby cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // Long.parseLong throws NumberFormatException when the key is absent or not numeric,
        // failing the task before any status is written.
        Long standbyClusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));
        ObClusterStatus formerStatus = getFormerStatus();
        ObClusterStatus targetStatus = getTargetStatus();
        log.info("begin to update primary and standby cluster status, standby cluster id = {}", standbyClusterId);
        // 当前的 standbyCluster 修改为目标状态
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The local write comes before any remote lookup, so a later failure leaves the standby at
        // the target status until rollback resets it.
        clusterDaoManager.updateCluster(standbyClusterId, targetStatus);

        // 远端的 primaryCluster 修改状态
        McObClusterOperationManager obClusterOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();

        // The primary is found by cluster name plus its OB cluster id, and its owning OCP cluster
        // id then decides which OCP cluster must be reachable.
        McObCluster mcObCluster = obClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName,
            primaryObClusterId);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(mcObCluster.getOcpClusterId());
        // An unreachable remote OCP cluster does not fail the task: it returns early with the
        // standby already at the target status and the primary untouched.
        if (!ocpCluster.connectable()) {
            log.warn("remote ocp cluster {}:{} is not connectable! skip set primary ob cluster SWITCHOVER status.",
                ocpCluster.getName(), ocpCluster.getId());
            return ctx;
        } else {
            McOperationTaskHelper.updateRemoteClusterStatus(clusterName, primaryObClusterId,
                ctx, formerStatus, targetStatus);
        }
        log.info("MC Switchover prepare finished");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        ObClusterStatus formerStatus = getFormerStatus();
        ObClusterStatus targetStatus = getTargetStatus();
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));
        String remoteCallUuid = McOperationTaskHelper.getUuidFromContext(ctx);
        // The remote status goes back from target to former only when the helper finds a non-empty
        // remote call uuid in the context; otherwise only the local status is restored.
        if (StringUtils.isNotEmpty(remoteCallUuid)) {
            McOperationTaskHelper.updateRemoteClusterStatus(clusterName, primaryObClusterId,
                ctx, targetStatus, formerStatus);
        }

        Long standbyClusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The standby is restored last, after the remote side has been reverted.
        clusterDaoManager.updateCluster(standbyClusterId, formerStatus);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
