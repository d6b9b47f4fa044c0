/*
 * Stops one observer process and then pauses, as a subtask whose rollback can start the process
 * again. run reads the cluster and server ids from the context, calls the inherited stopObServer,
 * sleeps for waitSeconds and returns the same context unchanged. rollback repeats the id lookup
 * and calls the inherited startObServer, but only when ContextUtils reports the context as a
 * rollback. Otherwise it returns the context without acting.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.concurrent.TimeUnit;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class StopObServerServiceTask extends ObServerTaskHandler implements Subtask {

    // seconds to wait after stopping the observer
    @Setter
    private int waitSeconds = 30;

    @Override
    public String getName() {
        return "Stop observer service";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        // Both the SERVER_ID and SERVER_IDS keys are passed to the lookup. The result must be a
        // single numeric id, because Long.valueOf throws NumberFormatException on anything else,
        // such as "1,2".
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");

        Long clusterId = Long.valueOf(clusterIdStr);
        Long serverId = Long.valueOf(serverIdStr);

        log.info("begin to stop server, clusterId={}, serverId={}", clusterId, serverId);
        stopObServer(clusterId, serverId);

        try {
            TimeUnit.SECONDS.sleep(waitSeconds);
        } catch (Exception ignored) {
            // ignored, do nothing
        }
        log.info("stop server finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        if (ContextUtils.isRollback(context)) {
            String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
            String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
            Validate.notNull(clusterIdStr, "clusterId is null");
            Validate.notNull(serverIdStr, "serverId is null");

            Long clusterId = Long.valueOf(clusterIdStr);
            Long serverId = Long.valueOf(serverIdStr);

            log.info("begin to start observer, clusterId={}, serverId={}", clusterId, serverId);
            startObServer(clusterId, serverId);
            log.info("rollback finished");
        }

        return context;
    }

}
