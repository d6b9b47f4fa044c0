/*
 * Publishes, for each tenant in the metadb, a per-minute service name status metric: 1.0 when the
 * tenant has a non-empty service name marked INVALID, otherwise 0.0. Tenants whose cluster has an
 * empty creator are skipped and publish nothing. Each run reads the full tenant list once and
 * publishes one line per remaining tenant.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckAllTenantServiceNameConflictTask {

    private static final String TENANT_SERVICE_NAME_STATUS_METRIC = "ob_tenant_service_name_status";

    public void run() {
        log.info("Check all tenant service name conflict.");
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        List<ObTenantEntity> tenantEntities = tenantDaoManager.listAllTenant();
        tenantEntities.forEach(tenant -> {
            // The skip depends on the cluster's creator field. An empty value means no line at
            // all, not a 0.0 line.
            if (StringUtils.isEmpty(tenant.getObCluster().getCreator())) {
                return;
            }
            Map<String, String> labels = new HashMap<>();
            labels.put("tenant_name", tenant.getName());
            labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
            labels.put("ob_cluster_name", tenant.getObCluster().getName());
            labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
            labels.put("app", "OB");

            Metric metric = new Metric(TENANT_SERVICE_NAME_STATUS_METRIC, labels);
            // The timestamp is epoch seconds via integer division, taken separately for each
            // tenant.
            MetricLine line = new MetricLine(metric, isServiceNameInvalid(tenant) ? 1.0 : 0.0,
                    System.currentTimeMillis() / 1000);
            Beans.metricPublishService().publishMinute(line);
        });
    }

    /**
     * An empty service name counts as valid whatever its status: an INVALID status with no name
     * yields 0.0.
     */
    private boolean isServiceNameInvalid(ObTenantEntity tenant) {
        return StringUtils.isNotEmpty(tenant.getServiceName()) && ServiceNameStatus.INVALID
                .equals(tenant.getServiceNameStatus());
    }
}
