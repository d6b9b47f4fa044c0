/*
 * Collects tenants' compaction state from the list that the cluster's compaction operator returns,
 * matched to metadb tenants by their ob tenant id. collectMajorCompaction keeps one metadb row per
 * tenant, updated on each call. collectMiniCompaction turns each known tenant's freeze count into
 * one metric line and publishes them together at minute resolution.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantCompactionRepository;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects the compactions of tenants from their clusters: the major compaction state into the
 * metadb, the count of mini compactions (freezes) as a metric.
 */
@Slf4j
@Service
public class TenantCompactionCollectService {

    /**
     * Metric name under which each tenant's freeze count is published.
     */
    public static final String MINI_COMPACTION_COUNT_METRIC = "ob_tenant_mini_compaction_count";

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private ObTenantCompactionRepository tenantCompactionRepository;
    @Autowired
    private OcpMetricPublishService metricPublishService;

    public void collectMajorCompaction(ObTenantEntity tenant) {
        Long clusterId = tenant.getObCluster().getId();
        // The whole cluster's list is read, and the first entry with the tenant's ob tenant id is
        // taken.
        ObTenantCompaction compaction = systemObOperatorFactory.createCompactionOperator(clusterId)
                .listTenantCompactions().stream()
                .filter(c -> c.getObTenantId().equals(tenant.getObTenantId()))
                .findFirst().orElse(null);
        if (compaction == null) {
            log.info("No major compaction of tenant {} in cluster {}", tenant.getName(), clusterId);
            return;
        }
        // An existing row of the tenant is reused, so repeated collections update one row rather
        // than adding rows.
        ObTenantCompactionEntity entity = tenantCompactionRepository.findByTenantId(tenant.getId())
                .orElseGet(ObTenantCompactionEntity::new);
        entity.setClusterId(clusterId);
        entity.setTenantId(tenant.getId());
        entity.setObTenantId(tenant.getObTenantId());
        entity.setStatus(compaction.getStatus());
        entity.setFrozenScn(compaction.getFrozenScn());
        entity.setLastScn(compaction.getLastScn());
        // A null suspend flag is stored as false.
        entity.setSuspend(Boolean.TRUE.equals(compaction.getSuspend()));
        // The collect time is taken when saving, not read from the cluster.
        entity.setCollectTime(OffsetDateTime.now());
        tenantCompactionRepository.save(entity);
    }

    /**
     * Publishes, at the given time (epoch seconds), how many mini compactions each tenant of the
     * cluster has had.
     */
    public void collectMiniCompaction(ObClusterEntity cluster, Long collectTime) {
        // Tenants without an ob tenant id cannot be matched and are left out; if two tenants share
        // an id, the first one is kept.
        Map<Long, ObTenantEntity> tenants = cluster.getTenants().stream()
                .filter(t -> t.getObTenantId() != null)
                .collect(Collectors.toMap(ObTenantEntity::getObTenantId, Function.identity(), (a, b) -> a));
        List<MetricLine> lines = new ArrayList<>();
        for (ObTenantCompaction compaction : systemObOperatorFactory.createCompactionOperator(cluster.getId())
                .listTenantCompactions()) {
            ObTenantEntity tenant = tenants.get(compaction.getObTenantId());
            // Entries for tenants the metadb does not know, and entries without a freeze count,
            // produce no line.
            if (tenant == null || compaction.getFreezeCount() == null) {
                continue;
            }
            Map<String, String> labels = new HashMap<>();
            labels.put("app", "OB");
            labels.put("ob_cluster_name", cluster.getName());
            // The cluster's ob cluster id and the tenant's ob tenant id go into the labels as
            // text, so a null id becomes the text null.
            labels.put("ob_cluster_id", String.valueOf(cluster.getObClusterId()));
            labels.put("tenant_name", tenant.getName());
            labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
            lines.add(new MetricLine(new Metric(MINI_COMPACTION_COUNT_METRIC, labels), compaction.getFreezeCount(),
                    collectTime));
        }
        // Nothing is published when no tenant produced a line.
        if (!lines.isEmpty()) {
            metricPublishService.publishMinute(lines);
        }
    }
}
