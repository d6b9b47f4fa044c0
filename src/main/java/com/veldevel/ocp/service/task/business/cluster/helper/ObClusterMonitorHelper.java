package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.time.OffsetDateTimeConverter;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.time.ZoneId;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObClusterMonitorHelper {

    private static final String METRIC_OB_CLUSTER_SYNC_DELAY_TIME = "sync_delay_time";
    /**
     * Grace period after cluster creation during which no delay metric is published: 3600 seconds,
     * one hour.
     */
    private static final Long DELAY_ALARM_AFTER_CREATE_CLUSTER_SECONDS = 3600L;
    /**
     * Converts the cluster's created timestamp into an OffsetDateTime in the JVM default zone, so
     * it can be compared with OffsetDateTime.now().
     */
    private static final OffsetDateTimeConverter DATE_TIME_CONVERTER =
            new OffsetDateTimeConverter(ZoneId.systemDefault());

    public static void collectStandbyClusterSyncDelay(ObClusterOverviewEntity clusterEntity) {
        // Both conditions must hold. A cluster whose type is anything other than PRIMARY counts as
        // a standby here, and PRIMARY.equals(null) is false, so a null type also passes the first
        // check.
        if (!ObClusterType.PRIMARY.equals(clusterEntity.getType())
                && ObClusterStatus.RUNNING.equals(clusterEntity.getStatus())) {
            collectSyncDelayTime(clusterEntity);
        }
    }

    private static void collectSyncDelayTime(ObClusterOverviewEntity clusterEntity) {
        OcpMetricPublishService metricPublisher = Beans.metricPublishService();
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        ObCluster cluster;
        // Any failure, whether creating the operator or reading the cluster, is logged as a
        // warning and ends the call without publishing; nothing is rethrown to the caller.
        try {
            ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterEntity.getId());
            cluster = clusterOperator.getCluster();
        } catch (Exception ex) {
            log.warn("[collectSyncDelayTime]:failed to collect cluster {} sync delay time, reason:{}", clusterEntity,
                    ex.getMessage());
            return;
        }
        OffsetDateTime createdTime = DATE_TIME_CONVERTER.fromTimestamp(cluster.getCreated());
        // skip this check within 1 hour after the cluster was created
        if (OffsetDateTime.now().minusSeconds(DELAY_ALARM_AFTER_CREATE_CLUSTER_SECONDS).isAfter(createdTime)) {
            Double delayTime = cluster.getDelayTime();
            Long currentScn = cluster.getCurrentScn();
            // skip this check if sync has not started (current_scn <= 1)
            if (currentScn > 1) {
                MetricLabels labels = new MetricLabels();
                labels.addLabel("app", "OB");
                labels.addLabel("ob_cluster_name", clusterEntity.getName());
                labels.addLabel("ob_cluster_id", String.valueOf(clusterEntity.getObClusterId()));
                labels.addLabel("cluster_id", String.valueOf(clusterEntity.getId()));
                // The delay value is the one read from the cluster, and the timestamp is in epoch
                // seconds, matching publishSecond.
                MetricLine line =
                        new MetricLine(METRIC_OB_CLUSTER_SYNC_DELAY_TIME, labels, delayTime,
                                OffsetDateTime.now().toEpochSecond());
                metricPublisher.publishSecond(line);
            }
        }
    }

    public static void storeObClusterStatusMetric(ObClusterOverviewEntity clusterEntity, String failedReason,
            double connectValue) {
        MetricLabels labels = new MetricLabels()
                .addLabel("app", "OB")
                .addLabel("ob_cluster_name", clusterEntity.getName())
                .addLabel("ob_cluster_id", clusterEntity.getObClusterId().toString())
                .addLabel("ob_cluster_status", clusterEntity.getStatus().toString())
                .addLabel("check_item", "cluster connection")
                .addLabel("failed_reason", fixMetricLabel(failedReason));
        // The timestamp is whole epoch seconds: milliseconds integer-divided by 1000.
        Beans.metricPublishService()
                .publishSecond(new MetricLine("ob_cluster_status_check", labels, connectValue,
                        System.currentTimeMillis() / 1000));
    }

    /**
     * Same label set as the status metric, minus the check_item label, published under
     * ob_cluster_sync with the caller's syncValue.
     */
    public static void storeObClusterSyncMetric(ObClusterOverviewEntity clusterEntity, String failedReason,
            double syncValue) {
        MetricLabels labels = new MetricLabels()
                .addLabel("app", "OB")
                .addLabel("ob_cluster_name", clusterEntity.getName())
                .addLabel("ob_cluster_id", clusterEntity.getObClusterId().toString())
                .addLabel("ob_cluster_status", clusterEntity.getStatus().toString())
                .addLabel("failed_reason", fixMetricLabel(failedReason));
        Beans.metricPublishService()
                .publishSecond(new MetricLine("ob_cluster_sync", labels, syncValue,
                        System.currentTimeMillis() / 1000));
    }

    /**
     * OBProxy servers are labelled with app ODP and identified by their proxy cluster name and id
     * plus the server IP. The failure reason is sanitised the same way as for OB clusters.
     */
    public static void storeObproxyConnectableMetric(ObproxyServerEntity obproxy, String failedReason,
            double connectValue) {
        MetricLabels labels = new MetricLabels()
                .addLabel("app", "ODP")
                .addLabel("obproxy_cluster", obproxy.getCluster().getName())
                .addLabel("obproxy_cluster_id", obproxy.getCluster().getId().toString())
                .addLabel("svr_ip", obproxy.getIp())
                .addLabel("failed_reason", fixMetricLabel(failedReason));
        Beans.metricPublishService()
                .publishSecond(new MetricLine("obproxysys_connectable", labels, connectValue,
                        System.currentTimeMillis() / 1000));
    }

    /**
     * The caller chooses the metric name. Labels match the connectable metric, except that there
     * is no failed_reason label.
     */
    public static void storeObproxyMetric(String metric, ObproxyServerEntity obproxy, double value) {
        MetricLabels labels = new MetricLabels()
                .addLabel("app", "ODP")
                .addLabel("obproxy_cluster", obproxy.getCluster().getName())
                .addLabel("obproxy_cluster_id", obproxy.getCluster().getId().toString())
                .addLabel("svr_ip", obproxy.getIp());
        Beans.metricPublishService()
                .publishSecond(new MetricLine(metric, labels, value, System.currentTimeMillis() / 1000));
    }

    private static String fixMetricLabel(String value) {
        // The pattern "=" is a plain literal as a regex, so every occurrence is replaced; for
        // example "code=5" becomes "code:5".
        return value.replaceAll("=", ":");
    }

}
