/*
 * Sets the type of one OB cluster in two places: the local cluster meta and the leader OCP
 * cluster's multi-cluster records. run applies TARGET_CLUSTER_TYPE, and rollback applies
 * FORMER_CLUSTER_TYPE through the same two helpers in the same order, so each needs its key in the
 * context. The local entity found by CLUSTER_ID supplies the cluster name and OB cluster id, and
 * these identify the cluster in the multi-cluster record.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McUpdateLocalObClusterRoleTask implements Subtask {
    @Override
    public String getName() {
        return "Mc update local ob cluster role";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        log.info("Mc begin update local ob cluster type");
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        // The multi-cluster record is addressed by the name and obClusterId taken from this
        // entity, not by the local numeric clusterId.
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        String clusterName = clusterEntity.getName();
        Long obClusterId = clusterEntity.getObClusterId();
        ObClusterType target = ObClusterType.fromValue(ctx.get(ContextKey.TARGET_CLUSTER_TYPE));
        // The local type is written first and the leader record second. If the second write
        // throws, the local type is already changed, and rollback writes the former type to both
        // places again.
        updateObClusterType(clusterId, target);
        updateMcObClusterType(clusterName, obClusterId, target);
        log.info("Mc update local ob cluster type success");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Mc begin update local ob cluster type");
        // Here CLUSTER_ID is parsed with Long.parseLong, so a missing or non-numeric value throws
        // NumberFormatException before anything is written.
        Long clusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        String clusterName = clusterEntity.getName();
        Long obClusterId = clusterEntity.getObClusterId();
        // If FORMER_CLUSTER_TYPE was never stored, fromValue receives null, and what it returns
        // then decides what gets written.
        ObClusterType former = ObClusterType.fromValue(ctx.get(ContextKey.FORMER_CLUSTER_TYPE));
        updateObClusterType(clusterId, former);
        updateMcObClusterType(clusterName, obClusterId, former);
        log.info("Mc update local ob cluster type success");
        return ctx;
    }

    private void updateMcObClusterType(String clusterName, Long obClusterId, ObClusterType type) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // The write always goes through the leader OCP cluster, even when this instance is not the
        // leader.
        OcpCluster leaderOcpCluster = ocpClusterManager.getLeaderOcpCluster();
        McObClusterOperationManager operationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManager(leaderOcpCluster);
        operationManager.updateMcObClusterType(clusterName, obClusterId, type);
    }

    /**
     * Only the local meta row for clusterId is changed; the multi-cluster record is left to
     * updateMcObClusterType.
     */
    private void updateObClusterType(Long clusterId, ObClusterType type) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.updateClusterType(clusterId, type);
    }

    @Override
    public void cancel() {}
}
