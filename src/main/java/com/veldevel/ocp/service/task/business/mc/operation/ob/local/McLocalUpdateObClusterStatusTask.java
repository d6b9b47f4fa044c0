/*
 * Sets each cluster listed in the context to a target status. On rollback it puts them back to the
 * former status stored in the same context. Both directions read the ids from CLUSTER_IDS as
 * strings and update the clusters one at a time.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.local;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McLocalUpdateObClusterStatusTask implements Subtask {
    @Override
    public String getName() {
        return "Mc update ob cluster status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        log.info("[McUpdateObClusterStatusTask]: MC begin Update Local Ob Cluster Status");
        List<String> clusterIds = ctx.getList(ContextKey.CLUSTER_IDS.getValue());
        // The target status is resolved from its context string through fromValue before any
        // cluster is touched.
        ObClusterStatus target = ObClusterStatus.fromValue(ctx.get(ContextKey.TARGET_CLUSTER_STATUS));
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Updates run in list order with no guard. A failure partway leaves the earlier clusters
        // at the target status until rollback resets them.
        clusterIds.forEach(clusterId -> clusterDaoManager.updateCluster(Long.parseLong(clusterId), target));
        log.info("[McUpdateObClusterStatusTask]: MC Update Local Ob Cluster Status Success");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("[McUpdateObClusterStatusTask]: MC begin Rollback Update Local Ob Cluster Status");
        List<String> clusterIds = ctx.getList(ContextKey.CLUSTER_IDS.getValue());
        ObClusterStatus former = ObClusterStatus.fromValue(ctx.get(ContextKey.FORMER_CLUSTER_STATUS));
        // With no recorded former status, rollback changes nothing, and the clusters keep whatever
        // status run set.
        if (Objects.nonNull(former)) {
            ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
            clusterIds.forEach(clusterId -> clusterDaoManager.updateCluster(Long.parseLong(clusterId), former));
        }
        log.info("[McUpdateObClusterStatusTask]: MC Rollback Update Local Ob Cluster Status Success");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
