/*
 * Per-cluster step of a sharded job. For the given cluster it fetches the event service from the
 * bean context, then syncs system events and after that server events, both by cluster id.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterSystemEventService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncSystemEventJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Sync system event";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {

        long clusterId = clusterEntity.getId();

        ClusterSystemEventService clusterSystemEventService = BeanUtils.getBean(ClusterSystemEventService.class);

        clusterSystemEventService.syncSystemEvents(clusterId);

        clusterSystemEventService.syncServerEvents(clusterId);

        // Always returns true, so success is never signalled by the return value; an exception
        // from either sync call propagates instead.
        return true;
    }
}
