/*
 * Collects replication health metrics for standby tenants and publishes each value as a
 * minute-granularity metric line. run first groups the standby tenants of each cluster, keeping
 * only those whose cluster version passes matchVersion. It then makes one tenant operator per
 * cluster and, for each tenant, publishes log-stream position delays, a sync delay and a log
 * restore status. The sync delay comes from the locally linked primary, or from a multi-cluster
 * lookup when there is no local link and multi-cluster mode is on. In multi-cluster mode it
 * finally computes the sync delay for standby tenants held by other OCP clusters whose primary is
 * managed here; each step catches and logs its own failures.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLogRestoreSource;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObLogStreamRecoveryPositionSample;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.obsdk.util.StandbySyncDelayCalculator;
import com.veldevel.ocp.obsdk.util.StandbyUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Check status of all standby tenants.
 */
@Slf4j
public class CheckAllStandbyTenantJob {

    /**
     * Unexpected delay: the actual sync delay minus the configured recovery delay, floored at
     * zero; published only when the recovery delay is known.
     */
    private static final String STANDBY_TENANT_DELAY_SECONDS_METRIC = "standby_tenant_delay_seconds";

    /**
     * Measured sync delay between primary and standby, in seconds.
     */
    private static final String STANDBY_TENANT_ACTUAL_DELAY_SECONDS_METRIC = "standby_tenant_actual_delay_seconds";

    /**
     * Value is 2, 1 or 0 as mapped by calculateAlarmCountByRestoreStatus, with the status name
     * also kept as a label.
     */
    private static final String STANDBY_TENANT_RESTORE_STATUS_METRIC = "standby_tenant_restore_status_code";

    /**
     * Per log stream: sample time minus the sync SCN, in seconds.
     */
    private static final String STANDBY_TENANT_SYNC_POSITION_DELAY_SECONDS_METRIC =
            "standby_tenant_sync_position_delay_seconds";

    /**
     * Per log stream: sample time minus the readable SCN, in seconds.
     */
    private static final String STANDBY_TENANT_READABLE_POSITION_DELAY_SECONDS_METRIC =
            "standby_tenant_readable_position_delay_seconds";

    public void run(List<ObClusterOverviewEntity> clusterList) {

        // Only clusters with at least one matching standby tenant get an entry, so no operator is
        // ever created for a cluster without standby tenants.
        Map<Long, List<ObTenantEntity>> clusterId2TenantEntityMap = new HashMap<>();

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        for (ObClusterOverviewEntity cluster : clusterList) {

            List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());

            // matchVersion runs first and also drops tenants with no cluster, so later code can
            // call getObCluster without a null check.
            List<ObTenantEntity> standbyTenantList = tenantList.stream()
                    .filter(this::matchVersion).filter(this::matchRole)
                    .toList();

            if (!standbyTenantList.isEmpty()) {
                clusterId2TenantEntityMap.put(cluster.getId(), standbyTenantList);
            }
        }

        // One operator is shared by all tenants of a cluster; if creating it throws, every tenant
        // of that cluster is skipped and only one warning is logged.
        for (Map.Entry<Long, List<ObTenantEntity>> entry : clusterId2TenantEntityMap.entrySet()) {
            Long clusterId = entry.getKey();
            try {
                SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
                TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(clusterId);
                List<ObTenantEntity> entitiesInCluster = entry.getValue();
                for (ObTenantEntity tenant : entitiesInCluster) {
                    // Position delay metrics are attempted for every tenant, whichever sync delay
                    // branch runs next.
                    collectStandbyTenantPositionDelayMetrics(tenant, tenantOperator);
                    // A primary linked in the metadb takes precedence. The multi-cluster lookup is
                    // tried only when there is none, and with neither, no sync delay metric is
                    // published for the tenant.
                    if (tenant.getPrimaryTenant() != null) {
                        checkStandbyTenantSyncDelayTime(tenant, tenantOperator);
                    } else if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
                        checkStandbyTenantSyncDelayTimeInMcMode(tenant, tenantOperator);
                    }
                    checkStandbyTenantRestoreStatus(tenant, tenantOperator);
                }
            } catch (Exception ex) {
                log.warn("Cannot get standby messages of cluster(id={}) from ob, just skip.", clusterId, ex);
            }
        }

        // Remote standbys are handled after all local clusters and do not depend on
        // clusterId2TenantEntityMap.
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            checkRemoteStandbyTenantSyncDelayTime();
        }
    }

    private boolean matchVersion(ObTenantEntity tenantEntity) {
        // A tenant whose entity has no cluster is rejected here rather than failing on
        // getObVersion.
        return tenantEntity.getObCluster() != null &&
                ObSdkUtils.versionAfter(tenantEntity.getObCluster().getObVersion(), "4.2.0.0");
    }

    private boolean matchRole(ObTenantEntity tenantEntity) {
        return TenantRole.STANDBY.equals(tenantEntity.getRole());
    }

    private void collectStandbyTenantPositionDelayMetrics(ObTenantEntity tenant, TenantOperator tenantOperator) {
        try {
            // Older versions are skipped silently; getObCluster is non-null because run filtered
            // with matchVersion.
            if (!StandbyUtils.versionSupportStandbyPositionDelayMetric(tenant.getObCluster().getObVersion())) {
                return;
            }

            List<ObLogStreamRecoveryPositionSample> samples =
                    tenantOperator.getLogStreamRecoveryPositionSamples(tenant.getObTenantId());
            // Epoch seconds for the metric time; the sample timestamps themselves are in
            // microseconds.
            long collectAt = System.currentTimeMillis() / 1000;
            // Sized for at most two lines per sample, one sync and one readable.
            List<MetricLine> metricLines = new ArrayList<>(samples.size() * 2);
            for (ObLogStreamRecoveryPositionSample sample : samples) {
                // The sync and readable lines of a sample share this one label map.
                Map<String, String> labels = buildPositionDelayMetricLabels(tenant, sample);
                addPositionDelayMetricLine(metricLines, STANDBY_TENANT_SYNC_POSITION_DELAY_SECONDS_METRIC,
                        labels, sample.getSyncScn(), sample.getTimestampUsec(), collectAt);
                addPositionDelayMetricLine(metricLines, STANDBY_TENANT_READABLE_POSITION_DELAY_SECONDS_METRIC,
                        labels, sample.getReadableScn(), sample.getTimestampUsec(), collectAt);
            }

            // Empty when there are no samples or every SCN was null or non-positive; nothing is
            // published then.
            if (metricLines.isEmpty()) {
                return;
            }

            // publishMinute returns how many lines were accepted; a partial publish is only logged
            // and not retried.
            int successCount = Beans.metricPublishService().publishMinute(metricLines);
            if (successCount != metricLines.size()) {
                log.warn("Published {} of {} position delay metrics for standby tenant {}",
                        successCount, metricLines.size(), tenant.getName());
            }
        } catch (Exception ex) {
            log.warn("Cannot collect position delay metrics of standby tenant {}, just skip.",
                    tenant.getName(), ex);
        }
    }

    private Map<String, String> buildPositionDelayMetricLabels(ObTenantEntity tenant,
            ObLogStreamRecoveryPositionSample sample) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("ob_cluster_name", tenant.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
        labels.put("tenant_name", tenant.getName());
        labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
        // ls_id keeps the series of each log stream apart within the same tenant.
        labels.put("ls_id", String.valueOf(sample.getLsId()));
        // Server labels are added only when the sample carries the full server location.
        if (sample.getZone() != null && sample.getSvrIp() != null && sample.getSvrPort() != null) {
            labels.put("obzone", sample.getZone());
            labels.put("svr_ip", sample.getSvrIp());
            labels.put("svr_port", String.valueOf(sample.getSvrPort()));
        }
        return labels;
    }

    private void addPositionDelayMetricLine(List<MetricLine> metricLines, String metricName,
            Map<String, String> labels, Long scn, long timestampUsec, long collectAt) {
        // A missing or non-positive SCN gives no line instead of a nonsense delay.
        if (scn == null || scn <= 0) {
            return;
        }
        // scn / 1000 puts the SCN on the microsecond scale of timestampUsec before dividing by
        // 1e6. Example: timestampUsec 10,000,000 and scn 7,000,000,000 give (10,000,000 -
        // 7,000,000) / 1e6 = 3.0 seconds; an SCN ahead of the sample time is floored to 0.
        double delaySeconds =
                Math.max((timestampUsec - scn / 1000L) / 1e6, 0D);
        metricLines.add(new MetricLine(new Metric(metricName, labels), delaySeconds, collectAt));
    }

    /**
     * Remote standby: a STANDBY tenant managed by another OCP cluster whose primary tenant belongs
     * to the current OCP cluster. Its delay is computed here because only this side can reach the
     * primary through the local factory.
     */
    private void checkRemoteStandbyTenantSyncDelayTime() {
        try {
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();
            List<McObTenant> allMcObTenants = mcObTenantOperationManager.listAllMcObTenants();
            // The hasPrimaryInfo filter comes before the comparisons that read the primary OCP
            // cluster id.
            List<McObTenant> remoteStandbyTenants = allMcObTenants.stream()
                    .filter(tenant -> TenantRole.STANDBY.equals(tenant.getRole()))
                    .filter(McObTenant::hasPrimaryInfo)
                    .filter(tenant -> currentOcpClusterId.equals(tenant.getPrimaryTenantOcpClusterId()))
                    .filter(tenant -> !currentOcpClusterId.equals(tenant.getOcpClusterId()))
                    .toList();

            // Returning here avoids building the primary map and fetching factories when there is
            // nothing to check.
            if (remoteStandbyTenants.isEmpty()) {
                return;
            }

            // Tenants managed by the current OCP cluster, keyed by tenant id.
            Map<Long, McObTenant> primaryTenantMap = allMcObTenants.stream()
                    .filter(tenant -> currentOcpClusterId.equals(tenant.getOcpClusterId()))
                    .collect(Collectors.toMap(McObTenant::getTenantId, t -> t, (a, b) -> a));

            // Both factories are fetched once and reused for every remote standby in the loop.
            McObClusterOperatorFactory mcObClusterOperatorFactory =
                    BeanUtils.getBean(McObClusterOperatorFactory.class);
            SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();

            for (McObTenant standbyMcTenant : remoteStandbyTenants) {
                try {
                    // The map is keyed by getTenantId, and on duplicate keys the first tenant
                    // wins.
                    McObTenant primaryMcTenant = primaryTenantMap.get(standbyMcTenant.getPrimaryTenantId());
                    // A primary that is not among the tenants of the current OCP cluster is
                    // skipped with only a debug log.
                    if (primaryMcTenant == null) {
                        log.debug("Primary tenant not found for remote standby tenant {}",
                                standbyMcTenant.getTenantName());
                        continue;
                    }
                    checkRemoteStandbyTenantSyncDelayTimeInternal(primaryMcTenant, standbyMcTenant,
                            systemObOperatorFactory, mcObClusterOperatorFactory);
                } catch (Exception ex) {
                    // Failure is isolated per standby, so the remaining remote standbys are still
                    // processed.
                    log.warn("Cannot calculate sync delay time of remote standby tenant {}, just skip.",
                            standbyMcTenant.getTenantName(), ex);
                }
            }
        } catch (Exception ex) {
            log.warn("Cannot check remote standby tenant sync delay time, just skip.", ex);
        }
    }

    /**
     * The primary operator comes from the local system factory by metadb cluster id, while the
     * standby operator comes from the multi-cluster factory by cluster name.
     */
    private void checkRemoteStandbyTenantSyncDelayTimeInternal(McObTenant primaryMcTenant,
            McObTenant standbyMcTenant, SystemObOperatorFactory systemObOperatorFactory,
            McObClusterOperatorFactory mcObClusterOperatorFactory) {
        ObTenantEntity primaryTenantEntity = Beans.tenantDaoManager().nullSafeGetTenant(primaryMcTenant.getTenantId());
        TenantOperator primaryOperator =
                systemObOperatorFactory.createTenantOperator(primaryTenantEntity.getClusterId());
        TenantOperator standbyOperator =
                mcObClusterOperatorFactory.createObOperator(standbyMcTenant.getClusterName()).tenant();

        ObTenant standby = standbyOperator.getTenant(standbyMcTenant.getTenantName());
        // A standby that the remote cluster cannot find gets no metrics at all.
        if (standby == null) {
            log.warn("Cannot get standby tenant {} from remote cluster {}, skip sync delay time calculation",
                    standbyMcTenant.getTenantName(), standbyMcTenant.getClusterName());
            return;
        }

        // The result is in milliseconds (it is passed on as syncDelayMillis), and the primary role
        // used is the one recorded in the multi-cluster data.
        long delayTime = StandbySyncDelayCalculator.calculateByTenantName(
                primaryTenantEntity.getName(), standbyMcTenant.getTenantName(),
                primaryOperator, standbyOperator, primaryMcTenant.getRole());
        // A null recovery delay only suppresses the unexpected delay metric; the actual delay is
        // still published.
        Long recoveryDelay = getRecoveryDelay(standbyOperator, standbyMcTenant.getObTenantId());

        // The McObTenant overload resolves ob_cluster_id through a multi-cluster lookup by cluster
        // name.
        storeStandbyTenantSyncDelayMetrics(standbyMcTenant, delayTime, recoveryDelay, System.currentTimeMillis() / 1000);
    }

    /**
     * standbyOperator is the cluster-level operator created in run; a new primary operator is
     * created on each call because the primary may sit in another cluster.
     */
    private void checkStandbyTenantSyncDelayTime(ObTenantEntity tenantEntity, TenantOperator standbyOperator) {
        try {
            ObTenantEntity primaryTenantEntity = tenantEntity.getPrimaryTenant();
            // Returns without publishing unless the tenant is STANDBY and has a linked primary.
            if (!TenantRole.STANDBY.equals(tenantEntity.getRole()) || primaryTenantEntity == null) {
                return;
            }

            SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
            TenantOperator primaryOperator =
                    systemObOperatorFactory.createTenantOperator(primaryTenantEntity.getClusterId());
            // Tenants are matched by OB tenant id here, unlike the multi-cluster paths, which
            // match by tenant name.
            long syncDelayTime = StandbySyncDelayCalculator.calculateByObTenantId(
                    primaryTenantEntity.getObTenantId(), tenantEntity.getObTenantId(),
                    primaryOperator, standbyOperator, primaryTenantEntity.getRole());
            log.debug("Tenant {} sync delay time is {} ms", tenantEntity.getName(), syncDelayTime);
            Long recoveryDelay = getRecoveryDelay(standbyOperator, tenantEntity.getObTenantId());

            storeStandbyTenantSyncDelayMetrics(tenantEntity, syncDelayTime, recoveryDelay,
                    System.currentTimeMillis() / 1000);
        } catch (Exception ex) {
            log.warn("Cannot calculate sync delay time of tenant {}, just skip.",
                    tenantEntity.getName(), ex);
        }
    }

    private void checkStandbyTenantSyncDelayTimeInMcMode(ObTenantEntity standbyTenantEntity,
            TenantOperator standbyOperator) {
        try {
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();

            // The standby is looked up by its cluster name and metadb tenant id.
            McObTenant standbyMcObTenant = mcObTenantOperationManager.getMcObTenant(
                    standbyTenantEntity.getObCluster().getName(), standbyTenantEntity.getId());
            // Returns without a metric when the multi-cluster record is not STANDBY or lacks
            // primary info.
            if (!TenantRole.STANDBY.equals(standbyMcObTenant.getRole()) || !standbyMcObTenant.hasPrimaryInfo()) {
                return;
            }

            // The primary is located by its own OCP cluster id and tenant id, then reached through
            // the multi-cluster factory by cluster name.
            McObTenant primaryMcObTenant = mcObTenantOperationManager.getMcObTenant(
                    standbyMcObTenant.getPrimaryTenantOcpClusterId(), standbyMcObTenant.getPrimaryTenantId());
            String primaryTenantName = primaryMcObTenant.getTenantName();
            TenantOperator primaryOperator = BeanUtils.getBean(McObClusterOperatorFactory.class)
                    .createObOperator(primaryMcObTenant.getClusterName()).tenant();
            String standbyTenantName = standbyTenantEntity.getName();

            log.debug("Calculate standby tenant {} sync delay time", standbyTenantName);
            // The primary role is read live from the primary cluster; a null tenant here throws
            // inside the try and is only logged.
            ObTenant primary = primaryOperator.getTenant(primaryTenantName);
            long delayTime = StandbySyncDelayCalculator.calculateByTenantName(
                    primaryTenantName, standbyTenantName, primaryOperator, standbyOperator, primary.getTenantRole());
            Long recoveryDelay = getRecoveryDelay(standbyOperator, standbyTenantEntity.getObTenantId());
            storeStandbyTenantSyncDelayMetrics(standbyTenantEntity, delayTime, recoveryDelay, System.currentTimeMillis() / 1000);
        } catch (Exception ex) {
            log.warn("Cannot calculate sync delay time of tenant {}, just skip.", standbyTenantEntity.getName(), ex);
        }
    }

    /**
     * Returns 0 when no restore source or no recovery delay is configured, the delay floored at 0
     * otherwise, and null when the query fails. The callers treat the value as microseconds.
     */
    private Long getRecoveryDelay(TenantOperator standbyOperator, Long obTenantId) {
        try {
            ObLogRestoreSource logRestoreSource = standbyOperator.getLogRestoreSource(obTenantId);
            if (logRestoreSource == null || logRestoreSource.getRecoveryDelay() == null) {
                return 0L;
            }
            return Math.max(logRestoreSource.getRecoveryDelay(), 0L);
        } catch (Exception ex) {
            log.warn("Cannot get recovery delay of standby tenant {}, skip unexpected delay metric.",
                    obTenantId, ex);
            return null;
        }
    }

    private void checkStandbyTenantRestoreStatus(ObTenantEntity tenantEntity, TenantOperator operator) {
        try {
            // Only standby tenants have log restore status to report.
            if (!TenantRole.STANDBY.equals(tenantEntity.getRole())) {
                return;
            }
            List<ObLsLogRestoreStatus> logRestoreStatusList =
                    operator.getLogRestoreStatus(tenantEntity.getObTenantId());
            // Raw per-log-stream statuses joined as lsId:syncStatus with commas, used only in the
            // log line.
            String lsIdAndStatusStr = logRestoreStatusList.stream().map(
                    x -> x.getLsId() + ":" + x.getSyncStatus()).collect(Collectors.joining(","));

            TenantRestoreStatus tenantRestoreStatus =
                    TenantRestoreStatus.fromObLsLogRestoreStatusList(logRestoreStatusList);

            log.info("Tenant {} log restore status tenantRestoreStatus {}, originalLdIdAndStatus is {}",
                    tenantEntity.getName(), tenantRestoreStatus, lsIdAndStatusStr);

            // A null aggregate status publishes nothing, though the raw statuses are still logged.
            if (tenantRestoreStatus != null) {
                storeStandbyTenantRestoreStatusMetric(tenantEntity, tenantRestoreStatus,
                        System.currentTimeMillis() / 1000);
            }

        } catch (Exception ex) {
            log.warn("Cannot get tenant restore status of tenant {}, just skip.",
                    tenantEntity.getName(), ex);
        }
    }

    /**
     * Overload for local tenants; ob_cluster_id always comes from the metadb cluster entity.
     */
    private void storeStandbyTenantSyncDelayMetrics(ObTenantEntity tenant, long syncDelayMillis,
                                                    Long recoveryDelayMicroseconds, long collectAt) {
        storeStandbyTenantSyncDelayMetrics(
                tenant.getName(),
                tenant.getObTenantId(),
                tenant.getObCluster().getName(),
                tenant.getObCluster().getObClusterId(),
                syncDelayMillis,
                recoveryDelayMicroseconds,
                collectAt);
    }

    /**
     * Overload for remote tenants; ob_cluster_id is taken from the first cluster matching the
     * name. When the lookup fails or finds none it stays null and the label is left out.
     */
    private void storeStandbyTenantSyncDelayMetrics(McObTenant tenant, long syncDelayMillis,
                                                    Long recoveryDelayMicroseconds, long collectAt) {
        Long obClusterId = null;
        try {
            McObClusterOperationManager mcObClusterOperationManager =
                    OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
            List<McObCluster> mcObClusters =
                    mcObClusterOperationManager.getOcpObClustersByName(tenant.getClusterName());
            if (!mcObClusters.isEmpty()) {
                obClusterId = mcObClusters.get(0).getObClusterId();
            }
        } catch (Exception ex) {
            log.debug("Cannot get ob_cluster_id for remote standby tenant {}", tenant.getTenantName());
        }

        storeStandbyTenantSyncDelayMetrics(
                tenant.getTenantName(),
                tenant.getObTenantId(),
                tenant.getClusterName(),
                obClusterId,
                syncDelayMillis,
                recoveryDelayMicroseconds,
                collectAt);
    }

    /**
     * Publishes the actual delay unconditionally, then the unexpected delay only when the recovery
     * delay is known.
     */
    private void storeStandbyTenantSyncDelayMetrics(String tenantName, Long obTenantId, String clusterName,
                                                    Long obClusterId, long syncDelayMillis,
                                                    Long recoveryDelayMicroseconds, long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("tenant_name", tenantName);
        labels.put("ob_tenant_id", String.valueOf(obTenantId));
        labels.put("ob_cluster_name", clusterName);
        if (obClusterId != null) {
            labels.put("ob_cluster_id", String.valueOf(obClusterId));
        }

        // Example: 120,000 ms becomes 120.0 seconds.
        double actualSyncDelaySeconds = syncDelayMillis / 1000.0;
        Metric actualDelayMetric = new Metric(STANDBY_TENANT_ACTUAL_DELAY_SECONDS_METRIC, labels);
        MetricLine actualDelayLine = new MetricLine(actualDelayMetric, actualSyncDelaySeconds, collectAt);
        Beans.metricPublishService().publishMinute(actualDelayLine);

        if (recoveryDelayMicroseconds == null) {
            return;
        }

        // Truncating division for the label only. Example: 90,500,000 µs gives the label 90, while
        // the subtraction uses 90.5, so an actual delay of 120.0 yields an unexpected delay of
        // 29.5 seconds.
        long recoveryDelaySeconds = recoveryDelayMicroseconds / 1000000L;
        double unexpectedSyncDelaySeconds =
                Math.max(actualSyncDelaySeconds - (recoveryDelayMicroseconds / 1e6), 0D);
        // This label is added after the actual delay line was published, and it carries the
        // configured delay in whole seconds.
        labels.put("recovery_delay_seconds", String.valueOf(recoveryDelaySeconds));

        Metric unexpectedDelayMetric = new Metric(STANDBY_TENANT_DELAY_SECONDS_METRIC, labels);
        MetricLine unexpectedDelayLine = new MetricLine(unexpectedDelayMetric, unexpectedSyncDelaySeconds, collectAt);
        Beans.metricPublishService().publishMinute(unexpectedDelayLine);
    }

    /**
     * Status name goes into a label and its severity number into the value, so alarms can use the
     * number.
     */
    private void storeStandbyTenantRestoreStatusMetric(ObTenantEntity tenant, TenantRestoreStatus status,
                                                       long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("tenant_name", tenant.getName());
        labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
        labels.put("ob_cluster_name", tenant.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
        labels.put("tenant_restore_status", status.toString());

        Metric metric = new Metric(STANDBY_TENANT_RESTORE_STATUS_METRIC, labels);
        MetricLine line = new MetricLine(metric, calculateAlarmCountByRestoreStatus(status), collectAt);
        Beans.metricPublishService().publishMinute(line);
    }

    /**
     * SOURCE_HAS_GAP and LOG_NOT_MATCH map to 2, ABNORMAL to 1, and every other status, including
     * null, to 0.
     */
    private double calculateAlarmCountByRestoreStatus(TenantRestoreStatus status) {
        if (TenantRestoreStatus.SOURCE_HAS_GAP.equals(status) || TenantRestoreStatus.LOG_NOT_MATCH.equals(status)) {
            return 2.0;
        } else if (TenantRestoreStatus.ABNORMAL.equals(status)) {
            return 1.0;
        } else {
            return 0.0;
        }
    }
}
