/*
 * Scans the given clusters for primaries in a version window, asks each one for its standby
 * clusters, and publishes one restore-status metric line per standby that is neither registered
 * nor still being created. The value is 0 when synchronization is OK and 1 otherwise. Whether a
 * standby is still creating is looked up through the leader's multi-cluster managers or through
 * local cluster metadata, depending on whether multi-cluster mode is on. Failures are logged and
 * skipped at both the primary and the standby-list level, so one broken cluster does not stop the
 * scan.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.ObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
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
public class CheckAllStandbyClusterJob {

    private static final String STANDBY_CLUSTER_RESTORE_STATUS_METRIC = "standby_cluster_restore_status_code";
    private static final String STATUS_REGISTERED = "REGISTERED";
    private static final String SYNC_STATUS_OK = "OK";

    /**
     * Standby and non-primary clusters in the input are dropped here; the primaries that remain
     * each get their own operator.
     */
    public void run(List<ObClusterOverviewEntity> clusterList) {
        // only PRIMARY clusters with version after 2.2.76 and before 4.0.0.0 are checked
        List<ObClusterOverviewEntity> allPrimaryClusterList =
            clusterList.stream()
                .filter(cluster -> ObClusterType.PRIMARY.equals(cluster.getType()))
                .filter(cluster -> ObSdkUtils.versionAfter(cluster.getObVersion(), "2.2.76")
                    && ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0"))
                .toList();
        for (ObClusterOverviewEntity cluster : allPrimaryClusterList) {
            Long clusterId = cluster.getId();
            // The factory lookup and operator creation sit inside the try, so a failure there only
            // skips this primary and the loop moves on to the next.
            try {
                SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
                ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
                checkStandbyClusterRestoreStatus(cluster, clusterOperator);
            } catch (Exception ex) {
                log.warn("Cannot get primary messages of cluster(id={}) from ob, just skip.", clusterId, ex);
            }
        }
    }

    /**
     * Any failure while listing or publishing for this primary aborts only its remaining standbys.
     * It is logged by cluster name without the exception.
     */
    private void checkStandbyClusterRestoreStatus(ObClusterOverviewEntity cluster, ClusterOperator operator) {
        try {
            List<ObStandbyStatus> obStandbyStatusList = operator.listObStandbyStatus();
            if (obStandbyStatusList == null || obStandbyStatusList.isEmpty()) {
                log.info("No standby clusters for primary {}, skip.", cluster.getName());
                return;
            }
            OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
            // Read once per primary and reused for every standby in the list.
            boolean isMultiOcp = ocpClusterProperty.isMultiClusterModeEnabled();
            for (ObStandbyStatus obStandbyStatus : obStandbyStatusList) {
                Long obClusterId = obStandbyStatus.getClusterId();
                // skip checking standby cluster when it's in registered status
                if (STATUS_REGISTERED.equals(obStandbyStatus.getClusterStatus())) {
                    log.info("Standby cluster with ObClusterId '{}' is in REGISTERED status. Skipping processing.",
                        obClusterId);
                    continue;
                }
                String synchronizationStatus = obStandbyStatus.getSynchronizationStatus();
                // The creation lookup runs only when sync status is not OK. A standby reporting
                // "OK" is therefore published with value 0 without any lookup, even if its record
                // still says creating.
                if (!SYNC_STATUS_OK.equals(synchronizationStatus) &&
                    isStandbyClusterCreating(obStandbyStatus, isMultiOcp)) {
                    // just skip checking standby cluster when it's creating status
                    continue;
                }
                // The timestamp is in whole seconds. For example, 1700000000999 ms becomes
                // 1700000000.
                storeStandbyTenantRestoreStatusMetric(obStandbyStatus, System.currentTimeMillis() / 1000);
            }
        } catch (Exception e) {
            log.warn("Cannot check standby cluster of primary cluster {}, just skip", cluster.getName());
        }
    }

    /**
     * Returns true only when a stored record for this standby, found by name and ob cluster id,
     * has status CREATING. A missing record yields false, so the caller still publishes the
     * metric.
     */
    private boolean isStandbyClusterCreating(ObStandbyStatus obStandbyStatus, boolean isMultiOcp) {
        String clusterName = obStandbyStatus.getClusterName();
        Long obClusterId = obStandbyStatus.getClusterId();
        if (isMultiOcp) {
            // In multi-cluster mode the leader's record maps the standby to the OCP cluster that
            // manages it and to that cluster's own id for it. That OCP cluster's manager is then
            // asked for the overview.
            McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
            McObCluster mcObStandbyCluster =
                mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
            Long ocpClusterId = mcObStandbyCluster.getOcpClusterId();
            Long ocpObClusterId = mcObStandbyCluster.getOcpObClusterId();
            ObClusterOperationManager obClusterOperationManager =
                OcpMultiClusterOperationManagers.getObClusterOperationManager(ocpClusterId);
            Optional<ObClusterOverview> ObClusterOverviewOpt =
                obClusterOperationManager.getObClusterOverview(ocpObClusterId);
            if (ObClusterOverviewOpt.isEmpty()) {
                log.warn("ObClusterOverview not found, obClusterId: {}, name: {}", obClusterId, clusterName);
                return false;
            }
            return ObClusterStatus.CREATING.equals(ObClusterOverviewOpt.get().getStatus());
        } else {
            // In single-cluster mode the standby is looked up in this instance's own cluster
            // metadata.
            ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
            Optional<ObClusterEntity> obClusterEntityOpt =
                clusterDaoManager.getByNameAndObClusterId(clusterName, obClusterId);
            if (obClusterEntityOpt.isEmpty()) {
                log.warn("ObClusterEntity not found, obClusterId: {}, name: {}", obStandbyStatus.getClusterId(),
                    obStandbyStatus.getClusterName());
                return false;
            }
            return ObClusterStatus.CREATING.equals(obClusterEntityOpt.get().getStatus());
        }
    }

    /**
     * Labels identify the standby and carry its raw sync status. String.valueOf turns a null id or
     * name into the text "null" instead of failing.
     */
    private void storeStandbyTenantRestoreStatusMetric(ObStandbyStatus obStandbyStatus, long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("ob_cluster_id", String.valueOf(obStandbyStatus.getClusterId()));
        labels.put("ob_cluster_name", String.valueOf(obStandbyStatus.getClusterName()));
        labels.put("cluster_synchronization_status", obStandbyStatus.getSynchronizationStatus());

        Metric metric = new Metric(STANDBY_CLUSTER_RESTORE_STATUS_METRIC, labels);
        MetricLine line = new MetricLine(metric,
            calculateAlarmCountBySynchronizationStatus(obStandbyStatus.getSynchronizationStatus()),
            collectAt);
        // Published as a per-second metric line with the timestamp passed in.
        Beans.metricPublishService().publishSecond(line);
    }

    /**
     * Only an exact, case-sensitive "OK" gives 0.0. Null, "ok" or any other status gives 1.0.
     */
    private double calculateAlarmCountBySynchronizationStatus(String synchronizationStatus) {
        if (SYNC_STATUS_OK.equals(synchronizationStatus)) {
            return 0.0;
        }
        return 1.0;
    }
}
