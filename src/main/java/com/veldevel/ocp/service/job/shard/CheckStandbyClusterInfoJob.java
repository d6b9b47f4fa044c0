/*
 * Hands each sharded cluster to the helper that collects standby cluster sync delay and reports
 * success; exceptions from the helper are not caught here.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.task.business.cluster.helper.ObClusterMonitorHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckStandbyClusterInfoJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Check all standby clusters sync delay time";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        ObClusterMonitorHelper.collectStandbyClusterSyncDelay(clusterEntity);
        return true;
    }
}
