/*
 * Records a status metric for each cluster, reading the version of each running or unavailable
 * cluster as a reachability probe. The metric value is 1 when the probe works and 0 with a failure
 * reason when it throws. Clusters in any other status get -1 with the reason "-".
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.business.cluster.helper.ObClusterMonitorHelper;

import lombok.extern.slf4j.Slf4j;

/**
 * 分片集群：定时检查集群的状态，记录集群状态监控指标
 */
@Slf4j
public class CheckClusterStatusJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Check status for all clusters";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        Long clusterId = clusterEntity.getId();
        // UNAVAILABLE clusters are probed as well, so a cluster that answers again is reported as
        // 1.
        if (!ObClusterStatus.RUNNING.equals(clusterEntity.getStatus())
                && !ObClusterStatus.UNAVAILABLE.equals(clusterEntity.getStatus())) {
            log.info("skip cluster not running and unavailable, cluster={}", clusterEntity);
            ObClusterMonitorHelper.storeObClusterStatusMetric(clusterEntity, "-", -1);
            // Skipped clusters count as successes in the base run.
            return true;
        }

        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        try {
            ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
            String obVersion = clusterOperator.getObVersion();
            log.info("check cluster status okay, clusterId={}, obVersion={}", clusterId, obVersion);
            ObClusterMonitorHelper.storeObClusterStatusMetric(clusterEntity, "-", 1);
            return true;
        } catch (Exception ex) {
            // The default reason is the class name and message, for example
            // "SocketTimeoutException:Read timed out". An OcpException's error-code key replaces
            // it.
            String failedReason = String.format("%s:%s", ex.getClass().getSimpleName(), ex.getMessage());
            if (ex instanceof OcpException) {
                failedReason = ((OcpException) ex).getErrorCode().getKey();
            }
            log.error("check cluster status unavailable, clusterId={}, failedReason={}", clusterId, failedReason);
            ObClusterMonitorHelper.storeObClusterStatusMetric(clusterEntity, failedReason, 0);
        }
        // Only a failed probe returns false.
        return false;
    }

}
