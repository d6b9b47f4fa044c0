/*
 * For each primary cluster in a version range, asks the cluster for its standby list and publishes
 * one metric per standby: 0 when the standby's synchronization status is OK, 1 otherwise. Standbys
 * in REGISTERED state publish nothing. Non-OK standbys that metadata shows as still CREATING also
 * publish nothing, so a standby that is still being built does not raise the value. In multi-OCP
 * mode that metadata is the owning OCP's cluster overview; otherwise it is the local cluster
 * table. Failures are caught and logged at each level, so one primary or one standby failing does
 * not stop the others.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckAllStandbyClusterTask {
    /**
     * Each standby gets its own series under this name, told apart by the labels set in
     * storeStandbyTenantRestoreStatusMetric.
     */
    private static final String STANDBY_CLUSTER_RESTORE_STATUS_METRIC = "standby_cluster_restore_status_code";
    private static final String STATUS_REGISTERED = "REGISTERED";
    private static final String SYNC_STATUS_OK = "OK";

    public void run() {
        List<ObClusterEntity> allPrimaryClusterList = Beans.clusterDaoManager().allCluster().stream()
            .filter(cluster -> ObClusterType.PRIMARY.equals(cluster.getType()))
            .filter(cluster -> ObSdkUtils.versionAfter(cluster.getObVersion(), "2.2.76") && ObSdkUtils.versionBefore(cluster.getObVersion(),"4.0.0.0"))
            .toList();
        for (ObClusterEntity cluster : allPrimaryClusterList) {
            Long clusterId = cluster.getId();
            try {
                SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
                // The operator is built inside the per-primary try, so a primary that cannot be
                // reached is logged and skipped while the loop moves on.
                ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
                checkStandbyClusterRestoreStatus(cluster, clusterOperator);
            } catch (Exception ex) {
                log.warn("Cannot get primary messages of cluster(id={}) from ob, just skip.", clusterId, ex);
            }
        }
    }

    private void checkStandbyClusterRestoreStatus(ObClusterEntity cluster, ClusterOperator operator) {
        try {
            List<ObStandbyStatus> obStandbyStatusList = operator.listObStandbyStatus();
            // Both a null list and an empty list return without publishing anything for this
            // primary.
            if (obStandbyStatusList == null || obStandbyStatusList.isEmpty()) {
                log.info("No standby clusters for primary {}, skip.", cluster.getName());
                return;
            }
            OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
            // The mode is read once per primary and passed down, so every standby of that primary
            // is checked the same way.
            boolean isMultiOcp = ocpClusterProperty.isMultiClusterModeEnabled();
            for (ObStandbyStatus obStandbyStatus : obStandbyStatusList) {
                Long obClusterId = obStandbyStatus.getClusterId();
                try {
                    // If the status of standby cluster is registered, skip it.
                    if (STATUS_REGISTERED.equals(obStandbyStatus.getClusterStatus())) {
                        log.info("Standby cluster with ObClusterId '{}' is in REGISTERED status. Skipping processing.", obClusterId);
                        continue;
                    }
                    String synchronizationStatus = obStandbyStatus.getSynchronizationStatus();
                    // OK standbys never trigger the metadata lookup. A non-OK standby is skipped
                    // only when the lookup finds it in CREATING state. If it is missing from
                    // metadata, the lookup returns false and a metric of 1 is still published.
                    if (!SYNC_STATUS_OK.equals(synchronizationStatus) && isStandbyClusterCreating(obStandbyStatus, isMultiOcp)) {
                        continue;
                    }
                    // collectAt is epoch seconds, because integer division drops the milliseconds.
                    // For example, 12345 ms becomes 12.
                    storeStandbyTenantRestoreStatusMetric(obStandbyStatus, System.currentTimeMillis() / 1000);
                } catch (Exception ex) {
                    log.warn("Cannot check standby cluster with ObClusterId '{}' of primary cluster {}, just skip", obClusterId, cluster.getName(), ex);
                }
            }
        } catch (Exception e) {
            // An exception while listing the standbys skips all of them in this round.
            log.warn("Cannot check standby cluster of primary cluster {}, just skip", cluster.getName(), e);
        }
    }

    /**
     * Looks the standby up by cluster name together with the ob cluster id. It returns false when
     * no record is found, so unknown standbys are treated as not being created.
     */
    private boolean isStandbyClusterCreating(ObStandbyStatus obStandbyStatus, boolean isMultiOcp) {
        String clusterName = obStandbyStatus.getClusterName();
        Long obClusterId = obStandbyStatus.getClusterId();
        if (isMultiOcp) {
            // In multi-OCP mode, the leader's manager maps the standby to the OCP cluster that
            // owns it. That OCP's own id for the cluster, ocpObClusterId, is then used to read its
            // overview, not the ob cluster id.
            McObClusterOperationManager mcObClusterOperationManager = OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
            McObCluster mcObStandbyCluster = mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
            Long ocpClusterId = mcObStandbyCluster.getOcpClusterId();
            Long ocpObClusterId = mcObStandbyCluster.getOcpObClusterId();
            ObClusterOperationManager obClusterOperationManager = OcpMultiClusterOperationManagers.getObClusterOperationManager(ocpClusterId);
            Optional<ObClusterOverview> ObClusterOverviewOpt = obClusterOperationManager.getObClusterOverview(ocpObClusterId);
            if (ObClusterOverviewOpt.isEmpty()) {
                log.warn("ObClusterOverview not found, obClusterId: {}, name: {}", obClusterId, clusterName);
                return false;
            }
            return ObClusterStatus.CREATING.equals(ObClusterOverviewOpt.get().getStatus());
        } else {
            ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
            Optional<ObClusterEntity> obClusterEntityOpt = clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId);
            if (obClusterEntityOpt.isEmpty()) {
                log.warn("ObClusterEntity not found, obClusterId: {}, name: {}", obStandbyStatus.getClusterId(), obStandbyStatus.getClusterName());
                return false;
            }
            return ObClusterStatus.CREATING.equals(obClusterEntityOpt.get().getStatus());
        }
    }

    private void storeStandbyTenantRestoreStatusMetric(ObStandbyStatus obStandbyStatus, long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("ob_cluster_id", String.valueOf(obStandbyStatus.getClusterId()));
        labels.put("ob_cluster_name", String.valueOf(obStandbyStatus.getClusterName()));
        // The raw synchronization status is kept as a label, so the 0/1 value can be traced back
        // to the exact status text.
        labels.put("cluster_synchronization_status", obStandbyStatus.getSynchronizationStatus());

        Metric metric = new Metric(STANDBY_CLUSTER_RESTORE_STATUS_METRIC, labels);
        MetricLine line = new MetricLine(metric, calculateAlarmCountBySynchronizationStatus(obStandbyStatus.getSynchronizationStatus()), collectAt);

        Beans.metricPublishService().publishSecond(line);
    }

    /**
     * Any status other than exactly "OK", null included, counts as one alarm.
     */
    private double calculateAlarmCountBySynchronizationStatus(String synchronizationStatus) {
        if (SYNC_STATUS_OK.equals(synchronizationStatus)) {
            return 0d;
        } else {
            return 1d;
        }
    }
}
