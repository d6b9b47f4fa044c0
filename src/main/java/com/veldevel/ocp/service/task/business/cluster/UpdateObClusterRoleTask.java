/*
 * Switches a cluster's type to the value under TARGET_CLUSTER_TYPE, and on rollback back to the
 * value under FORMER_CLUSTER_TYPE. Both directions write the type through ClusterDaoManager,
 * reload the cluster and publish a RefreshClusterCacheEvent carrying the cluster name. CLUSTER_ID
 * must hold a decimal string.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObClusterRoleTask implements Subtask {
    @Override
    public String getName() {
        return "Update ob cluster role task";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context ctx) {
        log.info("begin Update Ob Cluster Type");

        // Long.parseLong throws NumberFormatException when the id is missing or not numeric, so
        // the step fails before any write.
        Long clusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        ObClusterType target = ObClusterType.fromValue(ctx.get(ContextKey.TARGET_CLUSTER_TYPE));
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The type is written first, and the cluster is reloaded afterwards only to get its name
        // for the event.
        clusterDaoManager.updateClusterType(clusterId, target);
        clusterDaoManager.nullSafeGetCluster(clusterId);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        DistributedEventPublisher distributedEventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        // The refresh event is published after the database write and identifies the cluster by
        // name, not by id.
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(cluster.getName()));
        log.info("Update Ob Cluster Type Success");

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("begin Rollback Update Ob Cluster Type");

        Long clusterId = Long.parseLong(ctx.get(ContextKey.CLUSTER_ID));
        // Rollback depends on FORMER_CLUSTER_TYPE having been put into the context by an earlier
        // step; it mirrors run with the old type, including the cache refresh event.
        ObClusterType former = ObClusterType.fromValue(ctx.get(ContextKey.FORMER_CLUSTER_TYPE));
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        clusterDaoManager.updateClusterType(clusterId, former);
        log.info("rollback Update Ob Cluster Type success");
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        DistributedEventPublisher distributedEventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        distributedEventPublisher.publishEvent(new RefreshClusterCacheEvent(cluster.getName()));
        return ctx;
    }

}
