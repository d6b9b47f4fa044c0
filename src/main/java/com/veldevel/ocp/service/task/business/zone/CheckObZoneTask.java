/*
 * Polls a cluster until one zone is healthy, failing if no poll passes within the allowed attempts
 * or if the task is cancelled. Each poll asks the live cluster, through an ObOperator, four
 * things: whether the zone is ACTIVE, how many of its servers are inactive, how many clog entries
 * are unsynced cluster-wide, and how many tenants its non-deleted servers have not refreshed. All
 * four must be clear in the same poll. The servers for the tenant check come from the metadb
 * cluster entity; the other checks use the operator alone. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class CheckObZoneTask implements Subtask {

    /**
     * Set by cancel and read by the poll loop; being atomic, a set made on another thread is seen
     * by the loop.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Maximum number of polls; with waitPeriod 60 this gives 30 × 60 = 1800, the same figure
     * getDefaultTimeout returns.
     */
    @Getter
    private int waitTimes = 30;
    @Getter
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Check zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public Context run(Context c) {
        // Cleared at start so a cancel from an earlier run does not abort this one.
        cancelled.set(false);
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        String zoneName = ContextUtils.get(c, ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        Validate.notNull(zoneName);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("check zone, clusterId={}, obClusterId={}, clusterType={}, zoneName={}",
                clusterId, cluster.getObClusterId(), cluster.getType(), zoneName);

        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ObOperator operator = userObOperatorFactory.createObOperator(clusterId);

        boolean isAllOk = false;
        for (int i = 0; i < waitTimes; i++) {
            boolean isZoneActive = isZoneActive(operator, zoneName);
            long inactiveServerCount = getInactiveServerCount(operator, zoneName);
            long unsyncClogCount = getUnsyncClogCount(operator);
            long unrefreshedTenantCount = getUnrefreshedTenantCount(operator, cluster, zoneName);

            if (isZoneActive
                    && inactiveServerCount == 0L
                    && unsyncClogCount == 0L
                    && unrefreshedTenantCount == 0L) {
                log.info("check zone success");
                isAllOk = true;
                break;
            }
            // Cancellation is checked only after a failed poll and before sleeping, so a poll in
            // progress always completes first.
            if (cancelled.get()) {
                throw new RuntimeException("task canceled");
            } else {
                TaskUtils.waitFor(waitPeriod);
            }
        }
        // isAllOk stays false only when all waitTimes polls failed without cancellation; it is
        // then passed to unExpected with the failure message.
        ExceptionUtils.unExpected(isAllOk, "check zone failed");

        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    private boolean isZoneActive(ObOperator operator, String zoneName) {
        // A zone missing from listZones raises a RuntimeException rather than counting as
        // inactive, which ends the whole run.
        ObZone obZone = operator.cluster().listZones().stream()
                .filter(t -> zoneName.equals(t.getZone()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("zone not found"));
        log.info("zone={}", obZone);
        // Status is compared without regard to case, so active and ACTIVE both pass.
        return "ACTIVE".equalsIgnoreCase(obZone.getStatus());
    }

    private long getInactiveServerCount(ObOperator operator, String zoneName) {
        long count = operator.cluster().listServers().stream()
                    .filter(s -> StringUtils.equals(zoneName, s.getZone()))
                    .filter(s -> !ObSdkUtils.isServerActive(s))
                    .count();
        log.info("inactive server count={}", count);
        return count;
    }

    private long getUnsyncClogCount(ObOperator operator) {
        Long count = operator.cluster().getUnsyncClogCount();
        log.info("unsync clog count={}", count);
        // A null count from the operator is treated as zero, meaning nothing is unsynced.
        return Optional.ofNullable(count).orElse(0L);
    }

    private long getUnrefreshedTenantCount(ObOperator operator, ObClusterEntity entity, String zoneName) {
        // Sums per-server counts over the entity's servers in this zone, skipping DELETED ones;
        // for example, two live servers reporting 0 and 2 give 2, so the poll fails.
        long count = entity.getServers().stream()
                .filter(t -> StringUtils.equals(t.getZone().getName(), zoneName))
                .filter(t -> t.getStatus() != ObServerStatus.DELETED)
                .mapToLong(t -> getUnrefreshedTenantCount(operator, t))
                .sum();
        log.info("total unrefreshed tenant count={}", count);
        return count;
    }

    private Long getUnrefreshedTenantCount(ObOperator operator, ObServerEntity server) {
        Long unrefreshedTenantCount = operator.cluster().getUnrefreshedTenantCount(
                server.getIp(), server.getPort());

        log.info("check observer refresh schema, svrIp={}, svrPort={}, unrefreshed tenant count={}",
                server.getIp(), server.getPort(), unrefreshedTenantCount);
        return unrefreshedTenantCount;
    }
}
