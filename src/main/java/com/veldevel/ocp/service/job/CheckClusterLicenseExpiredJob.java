/*
 * For each standalone OB cluster with an imported license, reports how many seconds remain before
 * that license expires. run reads every license record, keeps the one with the latest import time
 * per cluster, and loads those clusters in one query. Only STANDALONE clusters reach
 * processLicense, which computes the remaining seconds and floors them at zero.
 * publishLicenseMetric publishes that value at second resolution, labelled with the OB cluster id
 * and the expiry.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObLicenseInfoEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * ================================================================
 * CheckClusterLicenseExpiredJob
 *
 * @Description check cluster license expired time.
 *
 * ================================================================
 */
@Slf4j
public class CheckClusterLicenseExpiredJob {

    public static final String METRIC_NAME = "ob_license_expired_second_duration";

    public void run() {
        // 1. Get license info from ObLicenseRepository
        ObLicenseRepository obLicenseRepository = Beans.obLicenseRepository();
        List<ObLicenseInfoEntity> obLicenseInfoEntities = obLicenseRepository.findAll();
        // With no license records at all, no cluster is queried and no metric is published.
        if (CollectionUtils.isEmpty(obLicenseInfoEntities)) {
            log.info("No license information found.");
            return;
        }
        // 2. Find the latest ObLicenseInfoEntity for each ObClusterId
        Map<Long, ObLicenseInfoEntity> latestLicensesByCluster = obLicenseInfoEntities.stream()
                .collect(Collectors.toMap(ObLicenseInfoEntity::getClusterId, Function.identity(),
                        BinaryOperator.maxBy(Comparator.comparing(ObLicenseInfoEntity::getImportTime))));
        // 3. Filter out clusters with non-standalone ClusterMode
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // latestLicensesByCluster holds one license per metadb cluster id. When a cluster has
        // several records, BinaryOperator.maxBy keeps the one with the later import time, and on
        // equal times the record met first. Its keys are fetched together in a single cluster
        // query.
        List<Long> clusterIds = new ArrayList<>(latestLicensesByCluster.keySet());
        List<ObClusterEntity> obClusterEntities = clusterDaoManager.listObClusterByIdIn(clusterIds);
        Map<Long, ObClusterEntity> clusterMap = obClusterEntities.stream()
                .collect(Collectors.toMap(ObClusterEntity::getId, cluster -> cluster));

        // Clusters missing from the query result, or with any mode other than STANDALONE, are
        // skipped without a log line or metric.
        latestLicensesByCluster.forEach((clusterId, latestLicense) ->
                Optional.ofNullable(clusterMap.get(clusterId))
                        .filter(obClusterEntity -> ClusterMode.STANDALONE.equals(obClusterEntity.getClusterMode()))
                        .ifPresent(obClusterEntity -> processLicense(clusterId, latestLicense, obClusterEntity))
        );
    }

    /**
     * An expiry two hours ahead gives 7200 seconds. An expiry already past gives a negative
     * difference that is clamped to 0, which the log then reports as Expired.
     */
    private void processLicense(Long clusterId, ObLicenseInfoEntity latestLicense, ObClusterEntity obClusterEntity) {
        if (latestLicense == null) {
            log.info("No latest license found for cluster ID: {}", clusterId);
            return;
        }
        // Get the license expiration time
        OffsetDateTime expiredTime = latestLicense.getExpiredTime();
        // Calculate the difference in seconds between two times using ChronoUnit
        long secondsUntilExpiration = ChronoUnit.SECONDS.between(OffsetDateTime.now(), expiredTime);
        // Because of the clamp, the metric cannot show how long ago a license expired; every past
        // expiry reads as 0.
        secondsUntilExpiration = Math.max(secondsUntilExpiration, 0);
        // Publish the metric to metrics backend
        publishLicenseMetric(obClusterEntity.getObClusterId(), expiredTime, secondsUntilExpiration);
        // now() is called again here, so the logged current time can differ slightly from the one
        // used for the computation.
        log.info("Cluster ID: {} - Current time: {}, Expiration time: {}, Status: {}.", clusterId,
                OffsetDateTime.now(), expiredTime, secondsUntilExpiration == 0 ? "Expired" : "About to expire");
    }

    /**
     * The ob_cluster_id label carries the cluster's OB-side id from ObClusterEntity, not the
     * metadb key used in run; expired_time is the license expiry as an OffsetDateTime string.
     */
    private static void publishLicenseMetric(Long obClusterId, OffsetDateTime expiredTime,
                                             long secondsUntilExpiration) {
        OcpMetricPublishService ocpMetricPublishService = Beans.metricPublishService();
        Map<String, String> labels = new HashMap<>();
        labels.put("app", OcpAppType.OCP.toString());
        labels.put("ob_cluster_id", String.valueOf(obClusterId));
        labels.put("expired_time", expiredTime.toString());
        Metric metric = new Metric(METRIC_NAME, labels);
        MetricLine line = new MetricLine(metric, secondsUntilExpiration, OffsetDateTime.now().toEpochSecond());
        ocpMetricPublishService.publishSecond(line);
    }
}
