/*
 * Adds one server that is already recorded in metadata to its cluster, using the zone, IP and port
 * from that record. Rollback acts only when the context marks a rollback. It then deletes the
 * server again and waits, under Retry, until the inherited isServerDeleted check holds. Cancel has
 * no effect.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import java.time.Duration;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class AddObServerTask extends ObServerTaskHandler implements Subtask {

    @Override
    public String getName() {
        return "Add observer";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        // Keys are read by their string values. Both ids are required, and Long.valueOf throws on
        // non-numeric text.
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");
        Long clusterId = Long.valueOf(clusterIdStr);
        Long serverId = Long.valueOf(serverIdStr);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // The zone name is taken from the stored record, not from the context.
        addObServer(clusterId, serverEntity.getZone().getName(), serverEntity.getIp(), serverEntity.getPort());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Without the rollback marker the added server is left in the cluster.
        if (!ContextUtils.isRollback(context)) {
            return context;
        }
        log.info("begin to roll back");
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        // Unlike run, which looks up SERVER_ID or SERVER_IDS, rollback resolves the server through
        // getContextParallelLongValue on SERVER_IDS.
        Long serverId = ContextUtils.getContextParallelLongValue(context, ContextKey.SERVER_IDS);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        deleteObServer(clusterId, serverEntity.getZone().getName(), serverEntity.getIp(), serverEntity.getPort());
        // waitForSatisfied only needs IP and port to identify the server.
        Server server = new Server();
        server.setIp(serverEntity.getIp());
        server.setPort(serverEntity.getPort());

        log.info("Begin to wait for observer delete success");
        // Polls every 10 seconds up to the subtask timeout (1800 seconds by default). Connectors
        // are invalidated by cluster name alongside each wait.
        Retry.executeUntilSuccessWithLimit(() ->
                waitForSatisfied(clusterId, Collections.singletonList(server),
                        this::isServerDeleted,
                        Duration.ofSeconds(10), Duration.ofSeconds(getTimeout()))
            , () -> ObConnectors.invalidate(serverEntity.getCluster().getName()), 5, 5);
        log.info("Wait for observer delete success");
        return context;
    }
}
