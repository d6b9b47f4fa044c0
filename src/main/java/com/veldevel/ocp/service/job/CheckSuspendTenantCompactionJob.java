package com.veldevel.ocp.service.job;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.TenantCompaction;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * ================================================================
 * CheckSuspendTenantCompaction
 *
 * Check the states of Merges of Tenant is suspend or not.
 *
 * ================================================================
 */
@Slf4j
public class CheckSuspendTenantCompactionJob {
    private static final String TENANT_COMPACTION_STATUS = "tenant_compaction_status";

    public void run() {

        log.info("Check tenant compaction status.");
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // only access active ob cluster and ob version >= 4.0
        List<ObClusterOverview> obClusterOverviews = clusterDaoManager.allClusterOverviews().stream()
                .filter(obClusterOverview -> ObSdkUtils.versionAfter(obClusterOverview.getObVersion(), "4.0.0.0") &&
                        obClusterOverview.getStatus().equals(ObClusterStatus.RUNNING) &&
                        !StringUtils.isEmpty(obClusterOverview.getCreator()))
                .collect(Collectors.toList());
        // Only these ids are visited below, so a cluster failing any of the three conditions never
        // reaches the compaction service.
        List<Long> clusterIds = obClusterOverviews.stream()
                .map(ObClusterOverview::getId)
                .collect(Collectors.toList());
        // Tenant overviews for all clusters are loaded at once, so each compaction row can be
        // resolved by tenant id without a query per tenant.
        List<ObTenantOverview> obTenantOverviews = tenantDaoManager.listAllTenantOverview();

        TenantCompactionService compactionService = Beans.tenantCompactionService();

        // Lets each visited cluster id be resolved to its overview for the cluster name and OB
        // cluster id labels.
        HashMap<Long, ObClusterOverview> clusterId2ObClusterOverview = new HashMap<>();
        obClusterOverviews.forEach(obClusterOverview ->
                clusterId2ObClusterOverview.put(obClusterOverview.getId(), obClusterOverview)
        );
        // Keyed by the same id that each compaction's getTenantId() is looked up with below.
        Map<Long, ObTenantOverview> tenantId2ObTenantOverview = new HashMap<>();
        obTenantOverviews.forEach(obTenantOverview ->
                tenantId2ObTenantOverview.put(obTenantOverview.getId(), obTenantOverview)
        );
        clusterIds.forEach(clusterId -> {
            ObClusterOverview obClusterOverview = clusterId2ObClusterOverview.get(clusterId);
            // Returns one entry per tenant of the cluster; each entry produces exactly one metric
            // point.
            List<TenantCompaction> compactionList = compactionService
                    .getAllTenantCompactions(clusterId);
            compactionList.forEach(compaction -> {
                Long tenantId = compaction.getTenantId();
                ObTenantOverview tenant = tenantId2ObTenantOverview.get(tenantId);
                // The labels name the tenant by name and OB tenant id and the cluster by name and
                // OB cluster id, the same keys the TDE metrics use.
                Map<String, String> labels = new HashMap<>();
                labels.put("tenant_name", tenant.getName());
                labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
                labels.put("ob_cluster_name", obClusterOverview.getName());
                labels.put("ob_cluster_id", String.valueOf(obClusterOverview.getObClusterId()));
                labels.put("app", "OB");
                Metric metric = new Metric(TENANT_COMPACTION_STATUS, labels);
                // The value is 1.0 when compaction is suspended and 0.0 otherwise. The timestamp
                // is the current time truncated to whole epoch seconds.
                MetricLine line =
                        new MetricLine(metric, compaction.getSuspend() ? 1.0 : 0.0,
                                System.currentTimeMillis() / 1000);
                // Points are published at minute resolution, matching the TDE metrics rather than
                // the second resolution used by the certificate and license jobs.
                Beans.metricPublishService().publishMinute(line);
            });
        });
    }
}
