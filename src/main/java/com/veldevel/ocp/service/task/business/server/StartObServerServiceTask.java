/*
 * Brings up the observer service for one server and retries on failure. run checks that cluster
 * id, server id and cluster name are in the context, then calls the inherited startObServer
 * through Retry. rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class StartObServerServiceTask extends ObServerTaskHandler implements Subtask {

    @Override
    public String getName() {
        return "Start observer service";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        String clusterName = context.get(ContextKey.CLUSTER_NAME);
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");
        // The cluster name is required because the Retry callback below invalidates ObConnectors
        // by that name.
        Validate.notEmpty(clusterName, "clusterName is empty");
        Long clusterId = Long.valueOf(clusterIdStr);
        Long serverId = Long.valueOf(serverIdStr);

        log.info("begin to start server, clusterId={}, serverId={}", clusterId, serverId);
        // Retry runs startObServer with a second callback that invalidates the ObConnectors
        // entries for clusterName; both numeric arguments are 5.
        Retry.executeUntilSuccessWithLimit(() -> {
            startObServer(clusterId, serverId);
        }, () -> ObConnectors.invalidate(clusterName), 5, 5);
        log.info("start server finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }

}
