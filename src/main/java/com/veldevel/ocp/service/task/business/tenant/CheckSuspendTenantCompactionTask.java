package com.veldevel.ocp.service.task.business.tenant;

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

@Slf4j
public class CheckSuspendTenantCompactionTask {

    /**
     * Metric name shared by every line this task publishes; the labels built per compaction tell
     * the series apart.
     */
    private static final String TENANT_COMPACTION_STATUS = "tenant_compaction_status";

    public void run() {
        log.info("Check tenant compaction status.");
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Keep running clusters after version 4.0.0.0 that have a creator
        List<ObClusterOverview> obClusterOverViews = clusterDaoManager.allClusterOverviews().stream()
            .filter(obClusterOverview -> ObSdkUtils.versionAfter(obClusterOverview.getObVersion(), "4.0.0.0")
                && obClusterOverview.getStatus().equals((ObClusterStatus.RUNNING))
                && !StringUtils.isEmpty(obClusterOverview.getCreator()))
            .collect(Collectors.toList());

        List<Long> clusterIds = obClusterOverViews.stream().map(ObClusterOverview::getId).collect(Collectors.toList());

        List<ObTenantOverview> obTenantOverviews = tenantDaoManager.listAllTenantOverview();
        TenantCompactionService compactionService = Beans.tenantCompactionService();

        // The cluster lookup only holds the filtered clusters, so every id drawn from clusterIds
        // below has an entry.
        HashMap<Long, ObClusterOverview> clusterId2ObClusterOverview = new HashMap<>();
        obClusterOverViews.forEach(obClusterOverview -> clusterId2ObClusterOverview.put(obClusterOverview.getId(), obClusterOverview));
        // The tenant lookup covers all tenants, not just those of the kept clusters, because
        // compactions are matched by tenant id alone.
        Map<Long, ObTenantOverview> tenantId2ObTenantOverview = new HashMap<>();
        obTenantOverviews.forEach(obTenantOverview -> tenantId2ObTenantOverview.put(obTenantOverview.getId(), obTenantOverview));

        clusterIds.forEach(clusterId -> {
            ObClusterOverview obClusterOverview = clusterId2ObClusterOverview.get(clusterId);
            List<TenantCompaction> compactionList = compactionService.getAllTenantCompactions(clusterId);
            compactionList.forEach(compaction -> {
                Long tenantId = compaction.getTenantId();
                ObTenantOverview tenant = tenantId2ObTenantOverview.get(tenantId);

                // Labels carry the OB-side ids (ob_tenant_id, ob_cluster_id) next to the names,
                // rather than the metadb ids used for the lookups above.
                Map<String, String> labels = new HashMap<>();
                labels.put("tenant_name", tenant.getName());
                labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
                labels.put("ob_cluster_name", obClusterOverview.getName());
                labels.put("ob_cluster_id", String.valueOf(obClusterOverview.getObClusterId()));
                labels.put("app", "OB");

                Metric metric = new Metric(TENANT_COMPACTION_STATUS, labels);
                // The timestamp is whole epoch seconds by integer division, e.g. 12345 ms becomes
                // 12.
                MetricLine line = new MetricLine(metric, compaction.getSuspend() ? 1.0d : 0d, System.currentTimeMillis() / 1000);
                Beans.metricPublishService().publishMinute(line);
            });
        });

    }
}
