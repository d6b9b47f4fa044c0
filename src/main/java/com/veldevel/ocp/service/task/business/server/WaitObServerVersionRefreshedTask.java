/*
 * Waits until one observer reports the build version of the package chosen for its zone. run reads
 * the cluster id, the server id and the MIX_RPM_NAMES mapping, loads the server record once and
 * picks the package name for the server's zone. It then hands isRefreshed to
 * Retry.executeUntilWithTimeout. Each attempt builds an operator for the cluster, fetches the
 * observer by ip and port and compares versions, and every failure returns false so the retry can
 * continue. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class WaitObServerVersionRefreshedTask implements Subtask {

    @Override
    public String getName() {
        return "Wait observer version refreshed";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        String mixRpmNames = context.get(ContextKey.MIX_RPM_NAMES);
        Validate.notNull(mixRpmNames, "mixRpmNames is null");
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");

        // MIX_RPM_NAMES is parsed into a map from zone name to package name. The cluster id read
        // above is only checked for presence; the cluster used later comes from the server record.
        Map<String, String> zone2Rpm = MapUtils.toMap(
                context.get(ContextKey.MIX_RPM_NAMES),
                String.class,
                String.class);
        Long serverId = Long.valueOf(serverIdStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);

        // A zone missing from the map gives a null package name, which is then passed to RpmParser
        // on every attempt.
        String rpmName = zone2Rpm.get(serverEntity.getZone().getName());
        log.info("rpm={}", rpmName);

        // Because the predicate returns the result unchanged, the retry ends on the first attempt
        // where isRefreshed returns true.
        Retry.executeUntilWithTimeout(() -> isRefreshed(serverEntity, rpmName),
                result -> result,
                5,
                Duration.ofMinutes(5L));
        log.info("Wait observer version refreshed finished");
        return context;
    }

    /**
     * The server record is the one loaded before the retry, so the ip, port and cluster stay fixed
     * across attempts and only the live observer state can change.
     */
    private boolean isRefreshed(ObServerEntity server, String rpmName) {
        Long clusterId = server.getCluster().getId();
        String clusterName = server.getCluster().getName();
        try {
            ObOperator operator = Beans.userObOperatorFactory().createObOperator(clusterId);
            ObServer observer = operator
                    .cluster()
                    .getServer(server.getIp(), server.getPort());

            log.info("observer={}", observer);
            if (observer == null) {
                String msg = String.format("can not find observer, ip=%s, port=%d", server.getIp(), server.getPort());
                log.error(msg);
                return false;
            }

            ObVersion currentVersion = ObVersion.fromBuildVersion(observer.getBuildVersion());
            ObVersion targetVersion = RpmParser.getObVersion(rpmName);
            // Only an exact version match counts. For example, an observer already on a newer
            // build than the package still returns false.
            if (currentVersion.compareTo(targetVersion) == 0) {
                return true;
            } else {
                String msg = String.format("observer current version is not valid, buildVersion=%s, rpm=%s",
                        observer.getBuildVersion(),
                        rpmName);
                log.error(msg);
                return false;
            }
        } catch (Exception ex) {
            // Any exception, whether from operator creation, the server query or version parsing,
            // is logged. The connector entry for the cluster name is then invalidated, and the
            // attempt counts as not refreshed.
            log.warn("wait observer refreshed failed, errMsg:{}, cause:{}", ex.getMessage(), ex.getCause());
            ObConnectors.invalidate(clusterName);
            return false;
        }
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }
}
