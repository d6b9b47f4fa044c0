/*
 * Subtask that stops one zone through the inherited stopZone. For clusters that are not in
 * DISTRIBUTED_SHARED_STORAGE mode it then pauses for waitSeconds before returning. Rollback, when
 * the context is flagged as a rollback, starts the zone again through startZone.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class StopObZoneTask extends ObZoneTaskHandler implements Subtask {

    @Getter
    private int waitTimes = 100;

    @Getter
    private int waitPeriod = 20;

    /**
     * Defaults to 30 and can be changed through the Lombok setter. TimeUnit.sleep returns at once
     * for zero or negative values, so those values skip the pause.
     */
    @Setter
    private int waitSeconds = 30;

    @Override
    public String getName() {
        return "Stop zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        Validate.notEmpty(zoneName, "zone name is empty");

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("try to stop zone by ob cmd, clusterId={}, obClusterId={}, clusterType={}, zoneName={}",
            clusterId, entity.getObClusterId(), entity.getType(), zoneName);
        // Throws if the zone is not found, and does nothing beyond logging unless the zone is
        // "active".
        stopZone(clusterId, zoneName);
        // Clusters in this mode return straight after the stop command and skip the pause.
        if (entity.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            log.info("AI cluster, stop zone finished, clusterId={}, zoneName={}", clusterId, zoneName);
            return context;
        }
        // wait a while after stopping the zone
        try {
            TimeUnit.SECONDS.sleep(waitSeconds);
        } catch (InterruptedException e) {
            // keep the interrupt visible to the caller
            Thread.currentThread().interrupt();
        }

        // Also reached after an interrupted sleep, so the task still completes normally with the
        // interrupt flag set.
        log.info("stop zone finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        if (ContextUtils.isRollback(context)) {
            long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
            // Unlike run, only ZONE_NAME is read here. Validate.notEmpty throws
            // NullPointerException for null and IllegalArgumentException for an empty name.
            String zoneName = ContextUtils.getContextValue(context, ContextKey.ZONE_NAME);
            Validate.notEmpty(zoneName, "zone name is empty");

            log.info("try to start zone, clusterId={}, zoneName={}", clusterId, zoneName);
            startZone(clusterId, zoneName);
            log.info("rollback finished");
        }
        return context;
    }
}
