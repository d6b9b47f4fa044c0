/*
 * Adds, deletes, stops and starts zones of a cluster through a ClusterOperator that each method
 * creates from the cluster id. addZone and deleteZone first check the live zone list, so running
 * them again after success only logs. Both then mark the cluster's resources changed in the cache.
 * stopZone and startZone read the zone's current status and act only on the matching one, sending
 * the call through tryOperateZone, which repeats it for a few error codes. StartObZoneTask and
 * StopObZoneTask inherit these methods.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
class ObZoneTaskHandler {
    /**
     * Handed to Retry in tryOperateZone together with the fixed value 10; nothing in this class
     * changes it.
     */
    private int waitRsNormalPeriod = 15;

    /**
     * Zone names are matched exactly and case-sensitively with the null-safe StringUtils.equals,
     * so "Z1" and "z1" count as different zones.
     */
    void addZone(Long clusterId, String zoneName, String regionName) {
        log.info("begin to add zone, clusterId={}, zone={}, region={}", clusterId, zoneName, regionName);

        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        List<ObZone> zones = operator.listZones();
        boolean zoneExists = zones.stream().anyMatch(zone -> StringUtils.equals(zone.getZone(), zoneName));

        if (!zoneExists) {
            operator.addZone(zoneName, regionName);
            log.info("add zone success");
        } else {
            log.info("target zone already exists");
        }
        // Runs on both branches, so the cache is notified even when the zone already existed and
        // nothing was added.
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);
    }

    /**
     * Mirrors addZone: a zone that is already gone is only logged, and the cache is still
     * notified.
     */
    void deleteZone(Long clusterId, String zoneName) {
        log.info("begin to delete zone, clusterId={}, zone={}", clusterId, zoneName);

        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        List<ObZone> zones = operator.listZones();
        boolean zoneExists = zones.stream().anyMatch(zone -> StringUtils.equals(zone.getZone(), zoneName));

        if (zoneExists) {
            operator.deleteZone(zoneName);
            log.info("delete zone success");
        } else {
            log.info("target zone not exists");
        }
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);
    }

    /**
     * findObZone throws when the zone is missing. Only a status equal to "active", ignoring case,
     * leads to a stop call; any other status is logged and skipped. Unlike add and delete, no
     * cache notification follows.
     */
    void stopZone(Long clusterId, String zoneName) {
        log.info("begin to stop zone, clusterId={}, zone={}", clusterId, zoneName);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        ObZone obZone = findObZone(operator, zoneName);
        if (StringUtils.equalsIgnoreCase("active", obZone.getStatus())) {
            tryOperateZone(zoneName, operator::stopZone);
            log.info("stop zone success");
        } else {
            log.info("no need to stop zone, zone={}, status={}", zoneName, obZone.getStatus());
        }
    }

    /**
     * Acts only when the status is "inactive", ignoring case, so calling it on a zone that is
     * already active just logs.
     */
    void startZone(Long clusterId, String zoneName) {
        log.info("begin to start zone, clusterId={}, zone={}", clusterId, zoneName);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        ObZone obZone = findObZone(operator, zoneName);
        if (StringUtils.equalsIgnoreCase("inactive", obZone.getStatus())) {
            tryOperateZone(zoneName, operator::startZone);
            log.info("start zone success");
        } else {
            log.info("no need to start zone, zone={}, status={}", zoneName, obZone.getStatus());
        }
    }

    /**
     * The callable returns true when the consumer succeeds. For an OceanBaseException with one of
     * the three listed codes it logs and returns false, which the t -> t predicate does not accept
     * as done, so Retry may call it again. Any other code is rethrown at once, and other exception
     * types are not caught at all.
     */
    private void tryOperateZone(String zoneName, Consumer<String> consumer) {
        Retry.executeUntilWithLimit(() -> {
            try {
                consumer.accept(zoneName);
                return true;
            } catch (OceanBaseException ex) {
                if (4550 == ex.getErrorCode() || 8001 == ex.getErrorCode() || 4179 == ex.getErrorCode()) {
                    log.warn("operate zone failed, exception msg={}", ex.getDebugMessage());
                    return false;
                }
                throw ex;
            }
        }, t -> t, waitRsNormalPeriod, 10);
    }

    /**
     * Returns the first zone whose name equals zoneName. If none matches, it throws a
     * RuntimeException with the message "target zone not found".
     */
    private ObZone findObZone(ClusterOperator operator, String zoneName) {
        List<ObZone> zones = operator.listZones();
        return zones.stream().filter(zone -> StringUtils.equals(zoneName, zone.getZone()))
            .findFirst()
            .orElseThrow(() -> new RuntimeException("target zone not found"));
    }
}
