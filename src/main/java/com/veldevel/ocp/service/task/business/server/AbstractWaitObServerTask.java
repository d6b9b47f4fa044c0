/*
 * Blocks until every server in the task's scope meets a condition defined by a subclass, polling
 * through the inherited waitForSatisfied. The server list comes either from metadata records for
 * SERVER_IDS or from SERVER_IPS paired with one shared SERVER_PORT. Waits run through Retry with
 * the cluster's cached connectors invalidated as the companion action. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.operator.ObOperator;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * wait for operation success
 */
@Slf4j
public abstract class AbstractWaitObServerTask extends ObServerTaskHandler implements Subtask {

    @Override
    public void cancel() {
        // Sets the flag shared with ObServerTaskHandler; run clears it again at its start.
        cancelled.set(true);
    }

    /**
     * Checked for each server on every poll; getWaitPeriod gives the seconds between polls.
     */
    abstract boolean isSatisfied(ObOperator operator, Server server);

    abstract int getWaitPeriod();

    @Override
    public Context run(Context context) {
        // Reset so a cancel from an earlier run does not stop this one.
        cancelled.set(false);
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String clusterName = ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
        List<Server> serverList;
        List<String> serverIds = ContextUtils.getContextList(context, ContextKey.SERVER_IDS);
        // SERVER_IDS takes precedence; IPs are used only when no ids are present.
        if (CollectionUtils.isNotEmpty(serverIds)) {
            ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
            serverList = serverIds.stream()
                    .map(Long::valueOf)
                    .map(clusterDaoManager::nullSafeGetServer)
                    .map(entity -> buildServer(entity.getIp(), entity.getPort())).collect(Collectors.toList());
        } else {
            List<String> serverIps = ContextUtils.getContextList(context, ContextKey.SERVER_IPS);
            String serverPort = ContextUtils.getContextValue(context, ContextKey.SERVER_PORT);
            // Every IP gets the same port, and Integer.valueOf throws NumberFormatException if
            // SERVER_PORT is missing or not a number.
            serverList = serverIps.stream()
                    .map(ip -> buildServer(ip, Integer.valueOf(serverPort)))
                    .collect(Collectors.toList());
        }
        log.info("get observer list, serverList={}", serverList);

        // Each wait is bounded by the subtask timeout. ObConnectors.invalidate(clusterName) is
        // passed alongside it so cached connections for the cluster can be dropped between
        // attempts.
        Retry.executeUntilSuccessWithLimit(() ->
                        waitForSatisfied(clusterId, serverList, this::isSatisfied,
                                Duration.ofSeconds(getWaitPeriod()), Duration.ofSeconds(getTimeout()))
                , () -> ObConnectors.invalidate(clusterName), 5, 5);

        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    private Server buildServer(String ip, Integer port) {
        Server server = new Server();
        server.setIp(ip);
        server.setPort(port);
        return server;
    }

}
