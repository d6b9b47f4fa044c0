package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * 检查参数 enable_cgroup 的值是否一致
 */
@Slf4j
public class CheckClusterCgroupValueJob extends AbstractShardingClusterJob {

    private static final String CLUSTER_CGROUP_VALUE = "cluster_cgroup_value";

    @Override
    public String getName() {
        return "Check cluster cgroup value.";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        // Clusters that fail the version check return false, so the base run counts them as
        // failures rather than successes.
        if (!ObSdkUtils.versionAfter(clusterEntity.getObVersion(), "4.0.0.0")) {
            // only check 4.0
            return false;
        }
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        Long clusterId = clusterEntity.getId();
        Long obClusterId = clusterEntity.getObClusterId();
        String clusterName = clusterEntity.getName();
        try {
            ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);
            // distinct collapses repeated values, so rows true, true, false give [true, false].
            List<String> valueList = parameterOperator.getClusterParameter("enable_cgroup")
                    .stream()
                    .map(ObParameter::getValue)
                    .distinct()
                    .collect(Collectors.toList());
            Map<String, String> labels = new HashMap<>();
            labels.put("ob_cluster_name", clusterName);
            labels.put("ob_cluster_id", String.valueOf(obClusterId));
            labels.put("app", "OB");
            Metric metric = new Metric(CLUSTER_CGROUP_VALUE, labels);
            // The value is 1 for any count other than one, including an empty result: [true] gives
            // 0, while [true, false] or [] gives 1. The timestamp is in epoch seconds.
            MetricLine line = new MetricLine(metric, valueList.size() != 1 ? 1 : 0,
                    System.currentTimeMillis() / 1000);
            Beans.metricPublishService().publishMinute(line);
            return true;
        } catch (Exception ex) {
            log.warn("Failed to check cluster cgroup value, clusterId={}", clusterId, ex);
        }
        return false;
    }

}
