/*
 * Syncs each sharded cluster's metadata unless the OCP cluster is switching, and stores a sync
 * metric: 1.0 when a sync ran, -1.0 when syncCluster returned false, and 0.0 with a reason on
 * exception. A skip during switching reports success and stores no metric.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obops.cluster.constants.ClusterSyncStatus;
import com.veldevel.ocp.service.task.business.cluster.helper.ObClusterMonitorHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncAllClustersJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Sync all clusters";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);

        // Checked before any sync work, so no metric is stored for a skipped cluster.
        if (isOcpClusterInSwitching()) {
            log.warn("Ocp cluster is in switching, just skip to sync cluster {}",
                clusterEntity.getName());
            return true;
        }

        try {
            boolean doSync = clusterSyncService.syncCluster(clusterEntity.getId());
            ClusterSyncStatus.SyncCluster.info(
                "cluster sync over, doSync={}, cluster={}", doSync, clusterEntity);
            if (doSync) {
                ObClusterMonitorHelper.storeObClusterSyncMetric(clusterEntity, "-", 1.0);
            } else {
                ObClusterMonitorHelper.storeObClusterSyncMetric(clusterEntity, "-", -1.0);
            }
            return true;
        } catch (Exception ex) {
            // Non-OcpException reasons take the form SimpleName:message, such as
            // NullPointerException:null when the message is null; OcpException uses its error code
            // instead.
            String failedReason = String.format("%s:%s", ex.getClass().getSimpleName(), ex.getMessage());
            if (ex instanceof OcpException) {
                failedReason = ((OcpException) ex).getErrorCode().toString();
            }
            log.warn("Failed to sync cluster {}", clusterEntity.getName(), ex);
            ClusterSyncStatus.SyncCluster.info(
                "cluster sync failed, cluster={}, exceptionType={}, message={}, failedReason={}",
                clusterEntity,
                ex.getClass().getName(), ex.getMessage(), failedReason);
            ObClusterMonitorHelper.storeObClusterSyncMetric(clusterEntity, failedReason, 0.0);
            return false;
        }
    }
}
