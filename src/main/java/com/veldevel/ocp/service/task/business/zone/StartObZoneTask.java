/*
 * Subtask that starts one zone through the inherited startZone, wrapped in
 * Retry.executeUntilSuccessWithLimit. Alongside the limits 5 and 5, Retry is given a callback that
 * invalidates the ObConnectors entry for the cluster's name. Rollback stops the zone again, but
 * only when the context is flagged as a rollback.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class StartObZoneTask extends ObZoneTaskHandler implements Subtask {

    @Getter
    private int waitTimes = 100;

    @Getter
    private int waitPeriod = 20;

    @Override
    public String getName() {
        return "Start zone";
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
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        // An empty or missing zone name fails here, before any cluster lookup or zone call.
        Validate.notEmpty(zoneName, "zone name is empty");

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The entity supplies the cluster name, which is used for logging and for the connector
        // invalidation.
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);

        log.info("try to start zone, clusterName={}, obClusterId={}, clusterType={}, zoneName={}",
            entity.getName(), entity.getObClusterId(), entity.getType(), zoneName);

        Retry.executeUntilSuccessWithLimit(() -> startZone(clusterId, zoneName), () -> {
            ObConnectors.invalidate(entity.getName());
        }, 5, 5);
        log.info("start zone finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Without the rollback flag nothing is done. Even with it, stopZone acts only if the zone
        // currently reports "active".
        if (ContextUtils.isRollback(context)) {
            long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
            String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
            stopZone(clusterId, zoneName);
        }
        return context;
    }
}
