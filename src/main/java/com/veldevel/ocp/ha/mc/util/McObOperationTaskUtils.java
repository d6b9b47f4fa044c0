package com.veldevel.ocp.ha.mc.util;

import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;

/**
 * Context lookups shared by the subtasks of multi-cluster operations.
 */
public final class McObOperationTaskUtils {

    private McObOperationTaskUtils() {}

    /**
     * The clusters of all instances named CLUSTER_NAME in the context.
     */
    public static List<McObCluster> getMcObClusters(Context context) {
        return OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager()
                .getOcpObClustersByName(context.get(ContextKey.CLUSTER_NAME));
    }

    /**
     * The local cluster whose id is under the key; fails when there is none.
     */
    public static ObClusterEntity nullSafeObCluster(Context context, ContextKey key) {
        return BeanUtils.getBean(ClusterDaoManager.class).nullSafeGetCluster(context.getLong(key));
    }

    /**
     * The local cluster whose id is this split copy's element of the list under the key.
     */
    public static ObClusterEntity nullSafeObClusterFromParallel(Context context, ContextKey key) {
        return BeanUtils.getBean(ClusterDaoManager.class).nullSafeGetCluster(context.getParallelLong(key));
    }
}
