package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.TenantRestoreStatus;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.engine.util.ShardingHelper;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.obsdk.util.StandbySyncDelayCalculator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckAllStandbyTenantTask {

    /**
     * Names of the published minute metrics. The delay value is in seconds, and the status value
     * is the alarm level from calculateAlarmCountByRestoreStatus.
     */
    private static final String STANDBY_TENANT_DELAY_SECONDS_METRIC = "standby_tenant_delay_seconds";
    private static final String STANDBY_TENANT_RESTORE_STATUS_METRIC = "standby_tenant_restore_status_code";

    public void run() {
        // Tenants with no cluster are dropped here, so later getObCluster calls on these entities
        // are not null-checked.
        List<ObTenantEntity> allStandbyTenantList = Beans.tenantDaoManager().listAllTenant()
                .stream()
                .filter(tenant -> TenantRole.STANDBY.equals(tenant.getRole()))
                .filter(tenantEntity -> tenantEntity.getObCluster() != null && ObSdkUtils.versionAfter(
                        tenantEntity.getObCluster().getObVersion(), "4.2.0.0"))
                .collect(Collectors.toList());

        // The list goes through ShardingHelper keyed by tenant id, and only the tenants it returns
        // are checked in this pass.
        allStandbyTenantList =
                ShardingHelper.modByOcpServerId(allStandbyTenantList,
                        ObTenantEntity::getId);

        // Grouping lets one system TenantOperator be created per cluster and shared by every
        // tenant in it.
        Map<Long, List<ObTenantEntity>> clusterId2TenantEntityMap =
                allStandbyTenantList.stream().collect(Collectors.groupingBy(ObTenantEntity::getClusterId));

        for (Map.Entry<Long, List<ObTenantEntity>> entry : clusterId2TenantEntityMap.entrySet()) {
            Long clusterId = entry.getKey();
            // The per-tenant checks catch their own errors, so this catch mainly covers operator
            // creation or the mode lookup. Such a failure skips the rest of that cluster only.
            try {
                SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
                TenantOperator tenantOperator = systemObOperatorFactory.createTenantOperator(clusterId);
                List<ObTenantEntity> entitiesInCluster = entry.getValue();
                for (ObTenantEntity tenant : entitiesInCluster) {
                    // A linked local primary takes the metadb path. Without one, delay is computed
                    // only in multi-cluster mode; otherwise no delay metric is published. Restore
                    // status is checked in every case.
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

        // Check remote standby tenants' sync delay time (cross-cluster scenario)
        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            // Runs after the local loop and outside its try blocks, with its own catch, so it
            // still runs when every cluster failed.
            checkRemoteStandbyTenantSyncDelayTime();
        }
    }

    /**
     * Check sync delay time for remote standby tenants (standby tenants belonging to a different OCP cluster
     * whose primary tenant belongs to the current OCP cluster)
     */
    private void checkRemoteStandbyTenantSyncDelayTime() {
        // The outer catch covers manager and listing failures. The inner one, per tenant, keeps
        // one bad remote standby from stopping the rest.
        try {
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();
            List<McObTenant> allMcObTenants = mcObTenantOperationManager.listAllMcObTenants();

            // Find remote standby tenants: standby tenants that belong to a different OCP cluster
            // but have primary_tenant_ocp_cluster_id pointing to current OCP cluster
            List<McObTenant> remoteStandbyTenants = allMcObTenants.stream()
                    .filter(tenant -> TenantRole.STANDBY.equals(tenant.getRole()))
                    .filter(McObTenant::hasPrimaryInfo)
                    .filter(tenant -> currentOcpClusterId.equals(tenant.getPrimaryTenantOcpClusterId()))
                    .filter(tenant -> !currentOcpClusterId.equals(tenant.getOcpClusterId()))
                    .toList();

            // With no remote standbys, the primary map and factories are never built. When the map
            // is built, it keeps the first record for a duplicate tenant id.
            if (remoteStandbyTenants.isEmpty()) {
                return;
            }

            // Build a map of primary tenants for quick lookup
            Map<Long, McObTenant> primaryTenantMap = allMcObTenants.stream()
                    .filter(tenant -> currentOcpClusterId.equals(tenant.getOcpClusterId()))
                    .collect(Collectors.toMap(McObTenant::getTenantId, t -> t, (a, b) -> a));

            McObClusterOperatorFactory mcObClusterOperatorFactory =
                    BeanUtils.getBean(McObClusterOperatorFactory.class);
            SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();

            for (McObTenant standbyMcTenant : remoteStandbyTenants) {
                try {
                    // The map holds only primaries in the current OCP cluster, keyed by tenant id.
                    // A standby whose primary id is not among them is skipped with a debug log.
                    McObTenant primaryMcTenant = primaryTenantMap.get(standbyMcTenant.getPrimaryTenantId());
                    if (primaryMcTenant == null) {
                        log.debug("Primary tenant not found for remote standby tenant {}",
                                standbyMcTenant.getTenantName());
                        continue;
                    }

                    checkRemoteStandbyTenantSyncDelayTimeInternal(
                            primaryMcTenant, standbyMcTenant, systemObOperatorFactory, mcObClusterOperatorFactory);
                } catch (Exception ex) {
                    log.warn("Cannot calculate sync delay time of remote standby tenant {}, just skip.",
                            standbyMcTenant.getTenantName(), ex);
                }
            }
        } catch (Exception ex) {
            log.warn("Cannot check remote standby tenant sync delay time, just skip.", ex);
        }
    }

    /**
     * Uses the local system operator for the primary, found through its metadb entity's cluster
     * id, and a multi-cluster operator opened by cluster name for the remote standby. The delay is
     * computed from tenant names, with the primary role taken from the multi-cluster record.
     */
    private void checkRemoteStandbyTenantSyncDelayTimeInternal(McObTenant primaryMcTenant,
            McObTenant standbyMcTenant,
            SystemObOperatorFactory systemObOperatorFactory,
            McObClusterOperatorFactory mcObClusterOperatorFactory) {

        // Get primary tenant entity and its TenantOperator
        ObTenantEntity primaryTenantEntity = Beans.tenantDaoManager()
                .nullSafeGetTenant(primaryMcTenant.getTenantId());
        TenantOperator primaryOperator =
                systemObOperatorFactory.createTenantOperator(primaryTenantEntity.getClusterId());

        // Get standby tenant's TenantOperator via MC factory
        TenantOperator standbyOperator = mcObClusterOperatorFactory
                .createObOperator(standbyMcTenant.getClusterName())
                .tenant();

        ObTenant standby = standbyOperator.getTenant(standbyMcTenant.getTenantName());
        // A standby that cannot be read from its remote cluster yields no metric instead of an
        // exception.
        if (standby == null) {
            log.warn("Cannot get standby tenant {} from remote cluster {}, skip sync delay time calculation",
                    standbyMcTenant.getTenantName(), standbyMcTenant.getClusterName());
            return;
        }

        // Calculate delay by tenant names
        long delayTime = StandbySyncDelayCalculator.calculateByTenantName(
                primaryTenantEntity.getName(), standbyMcTenant.getTenantName(),
                primaryOperator, standbyOperator, primaryMcTenant.getRole());

        // The calculator's milliseconds become seconds with the fraction kept: 2500 ms is stored
        // as 2.5. The timestamp is epoch seconds, truncated by integer division.
        storeStandbyTenantSyncDelayTimeMetric(standbyMcTenant, (double) delayTime / 1000.0,
                System.currentTimeMillis() / 1000);
    }

    /**
     * Local path: both tenants are identified by ob tenant id, the primary's operator comes from
     * its entity's cluster id, and the primary role comes from the metadb entity.
     */
    private void checkStandbyTenantSyncDelayTime(ObTenantEntity tenantEntity, TenantOperator standbyOperator) {
        try {
            ObTenantEntity primaryTenantEntity = tenantEntity.getPrimaryTenant();
            if (!TenantRole.STANDBY.equals(tenantEntity.getRole())) {
                return;
            }
            if (primaryTenantEntity == null) {
                return;
            }
            SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
            TenantOperator primaryOperator =
                    systemObOperatorFactory.createTenantOperator(primaryTenantEntity.getClusterId());
            long syncDelayTime =
                    StandbySyncDelayCalculator.calculateByObTenantId(primaryTenantEntity.getObTenantId(),
                            tenantEntity.getObTenantId(), primaryOperator, standbyOperator,
                            primaryTenantEntity.getRole());
            log.debug("Tenant {} sync delay time is {} ms", tenantEntity.getName(), syncDelayTime);

            storeStandbyTenantSyncDelayTimeMetric(tenantEntity, (double) syncDelayTime / 1000.0,
                    System.currentTimeMillis() / 1000);

        } catch (Exception ex) {
            log.warn("Cannot calculate sync delay time of tenant {}, just skip.", tenantEntity.getName(), ex);
        }
    }

    /**
     * Used when the standby entity has no linked primary. The standby's multi-cluster record,
     * found by cluster name and entity id, gives the primary's OCP cluster id and tenant id, and
     * the primary is then reached through a multi-cluster operator by cluster name. Returns
     * without a metric when the record is not a standby or lacks primary info.
     */
    private void checkStandbyTenantSyncDelayTimeInMcMode(ObTenantEntity standbyTenantEntity,
            TenantOperator standbyOperator) {
        try {
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.tryGetMcObTenantOperationManager();

            McObTenant standbyMcObTenant =
                    mcObTenantOperationManager.getMcObTenant(standbyTenantEntity.getObCluster().getName(),
                            standbyTenantEntity.getId());

            if (!TenantRole.STANDBY.equals(standbyMcObTenant.getRole())) {
                return;
            }
            if (!standbyMcObTenant.hasPrimaryInfo()) {
                return;
            }

            McObTenant primaryMcObTenant = mcObTenantOperationManager.getMcObTenant(
                    standbyMcObTenant.getPrimaryTenantOcpClusterId(),
                    standbyMcObTenant.getPrimaryTenantId());
            String primaryTenantName = primaryMcObTenant.getTenantName();

            McObClusterOperatorFactory mcObClusterOperatorFactory =
                    BeanUtils.getBean(McObClusterOperatorFactory.class);
            TenantOperator primaryOperator = mcObClusterOperatorFactory
                    .createObOperator(primaryMcObTenant.getClusterName())
                    .tenant();

            String standbyTenantName = standbyTenantEntity.getName();
            log.debug("Calculate standby tenant {} sync delay time", standbyTenantName);
            // The primary role passed to the calculator is read live from the primary cluster, not
            // from the stored record. If the tenant comes back null, the exception is logged by
            // the catch below.
            ObTenant primary = primaryOperator.getTenant(primaryTenantName);
            long delayTime =
                    StandbySyncDelayCalculator.calculateByTenantName(primaryTenantName, standbyTenantName,
                            primaryOperator, standbyOperator, primary.getTenantRole());

            storeStandbyTenantSyncDelayTimeMetric(standbyTenantEntity, (double) delayTime / 1000.0,
                    System.currentTimeMillis() / 1000);
        } catch (Exception ex) {
            log.warn("Cannot calculate sync delay time of tenant {}, just skip.",
                    standbyTenantEntity.getName(), ex);
        }
    }

    /**
     * Status is read with the operator of the standby's own cluster and summarised from the
     * returned ObLsLogRestoreStatus list. A null summary publishes nothing.
     */
    private void checkStandbyTenantRestoreStatus(ObTenantEntity tenantEntity, TenantOperator operator) {
        try {
            if (!TenantRole.STANDBY.equals(tenantEntity.getRole())) {
                return;
            }
            List<ObLsLogRestoreStatus> logRestoreStatusList =
                    operator.getLogRestoreStatus(tenantEntity.getObTenantId());
            TenantRestoreStatus tenantRestoreStatus =
                    TenantRestoreStatus.fromObLsLogRestoreStatusList(logRestoreStatusList);
            if (tenantRestoreStatus != null) {
                storeStandbyTenantRestoreStatusMetric(tenantEntity, tenantRestoreStatus,
                        System.currentTimeMillis() / 1000);
            }
        } catch (Exception ex) {
            log.warn("Cannot get tenant restore status of tenant {}, just skip.", tenantEntity.getName(), ex);
        }
    }

    /**
     * All delay overloads end in the label-building variant. This one takes its labels from the
     * local entity and its cluster, so ob_cluster_id is set whenever that cluster has one.
     */
    private void storeStandbyTenantSyncDelayTimeMetric(ObTenantEntity tenant, double syncDelayTime, long collectAt) {
        storeStandbyTenantSyncDelayTimeMetric(
                tenant.getName(), tenant.getObTenantId(),
                tenant.getObCluster().getName(), tenant.getObCluster().getObClusterId(),
                syncDelayTime, collectAt);
    }

    /**
     * The ob cluster id is looked up by cluster name through the leader-preferring manager, taking
     * the first match. With no match or any error, the metric is still published without that
     * label.
     */
    private void storeStandbyTenantSyncDelayTimeMetric(McObTenant tenant, double syncDelayTime, long collectAt) {
        Long obClusterId = null;
        try {
            McObClusterOperationManager mcObClusterOperationManager =
                    OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
            List<McObCluster> mcObClusters = mcObClusterOperationManager.getOcpObClustersByName(tenant.getClusterName());
            if (!mcObClusters.isEmpty()) {
                obClusterId = mcObClusters.get(0).getObClusterId();
            }
        } catch (Exception ex) {
            log.debug("Cannot get ob_cluster_id for remote standby tenant {}", tenant.getTenantName());
        }
        storeStandbyTenantSyncDelayTimeMetric(
                tenant.getTenantName(), tenant.getObTenantId(),
                tenant.getClusterName(), obClusterId,
                syncDelayTime, collectAt);
    }

    /**
     * Shared by both delay sources. The labels match the restore status metric's, except that
     * ob_cluster_id is left out when null and there is no status label.
     */
    private void storeStandbyTenantSyncDelayTimeMetric(String tenantName, Long obTenantId,
            String clusterName, Long obClusterId, double syncDelayTime, long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("tenant_name", tenantName);
        labels.put("ob_tenant_id", String.valueOf(obTenantId));
        labels.put("ob_cluster_name", clusterName);
        if (obClusterId != null) {
            labels.put("ob_cluster_id", String.valueOf(obClusterId));
        }

        Metric metric = new Metric(STANDBY_TENANT_DELAY_SECONDS_METRIC, labels);
        MetricLine line = new MetricLine(metric, syncDelayTime, collectAt);
        Beans.metricPublishService().publishMinute(line);
    }

    private void storeStandbyTenantRestoreStatusMetric(ObTenantEntity tenant,
            TenantRestoreStatus status, long collectAt) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", "OB");
        labels.put("tenant_name", tenant.getName());
        labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
        labels.put("ob_cluster_name", tenant.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
        // The status name goes into a label, so it appears next to the numeric alarm level carried
        // as the value.
        labels.put("tenant_restore_status", status.toString());

        Metric metric = new Metric(STANDBY_TENANT_RESTORE_STATUS_METRIC, labels);
        MetricLine line = new MetricLine(metric, calculateAlarmCountByRestoreStatus(status), collectAt);
        Beans.metricPublishService().publishMinute(line);
    }

    /**
     * Maps status to alarm level: SOURCE_HAS_GAP and LOG_NOT_MATCH give 2, ABNORMAL gives 1, and
     * every other status gives 0.
     */
    private double calculateAlarmCountByRestoreStatus(TenantRestoreStatus status) {
        double alarmCount;

        if (TenantRestoreStatus.SOURCE_HAS_GAP.equals(status) || TenantRestoreStatus.LOG_NOT_MATCH.equals(status)) {
            alarmCount = 2;
        } else if (TenantRestoreStatus.ABNORMAL.equals(status)) {
            alarmCount = 1;
        } else {
            alarmCount = 0;
        }

        return alarmCount;
    }
}
