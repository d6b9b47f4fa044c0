/*
 * Restarts the observer process of a standalone cluster's server as part of converting it to a
 * distributed cluster. Unlike the plain restart task, it takes the server from
 * STANDALONE_CLUSTER_SERVER_ID, not SERVER_ID. run clears the cancel flag, finds the server's
 * host, stops the process, waits, and starts it in read-only or normal mode. A stop that fails
 * raises OB_SERVER_NOT_QUIT, and a start that fails raises OB_SERVER_START_FAILED, each with the
 * host id. cancel sets the inherited flag, and rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObStartMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
@Getter
public class RestartStandaloneToDistributedServerTask extends ObServerTaskHandler implements Subtask {

    /**
     * The stop and start helpers receive these as their count arguments. waitPeriod is the only
     * field with a setter, and that setter is package-private.
     */
    private int waitStopTimes = 10;
    private int waitStartTimes = 30;
    @Setter(AccessLevel.PACKAGE)
    private int waitPeriod = 20;

    @Override
    public String getName() {
        return "Restart standalone to distributed server";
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
    public Context run(Context context) {
        // Reset so that an earlier cancel on the same instance does not affect this run.
        cancelled.set(false);
        // Get standalone server ID
        Long standaloneServerId = ContextUtils.getContextLongValue(context, ContextKey.STANDALONE_CLUSTER_SERVER_ID);
        // The id is read directly as a Long, and an absent key is rejected here before any lookup.
        Validate.notNull(standaloneServerId, "standaloneServerId is null");

        log.info("Restarting standalone server for distributed conversion, serverId={}", standaloneServerId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(standaloneServerId);
        String startModeStr = ContextUtils.getContextValue(context, ContextKey.OB_CLUSTER_START_MODE);
        ObStartMode obStartMode = ObStartMode.fromValue(startModeStr);
        long hostId = serverEntity.getHostId();

        // Stop observer
        log.info("begin to stop observer process for standalone server");
        boolean stopped = stopObServerProcess(hostId, waitStopTimes, waitPeriod);
        // The stop is checked before starting, so a process that will not quit is never started a
        // second time.
        ExceptionUtils.unExpected(stopped, ErrorCodes.OB_SERVER_NOT_QUIT, hostId);
        log.info("stop observer process success for standalone server");

        // Wait some time after stopping
        waitAfterStopObServerProcess();
        
        // Start observer
        log.info("begin to start observer process for standalone server");
        String additionalLibPath = ContextUtils.getContextValue(context, ContextKey.LD_LIBRARY_PATH_VALUE);
        // The mode comparison is null-tolerant, so a missing start mode falls back to NORMAL.
        boolean started = startObServerProcess(hostId, serverEntity,
                ObStartMode.READ_ONLY.equals(obStartMode) ? ObServerStartupMode.READONLY : ObServerStartupMode.NORMAL,
                waitStartTimes, waitPeriod, additionalLibPath);
        // A failed start raises OB_SERVER_START_FAILED after the process has already been stopped.
        ExceptionUtils.unExpected(started, ErrorCodes.OB_SERVER_START_FAILED, hostId);
        log.info("start observer process success for standalone server");

        return context;
    }

    /**
     * The server is not restored to its earlier state, so a failure partway through can leave the
     * process stopped.
     */
    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback for standalone to distributed server restart");
        return context;
    }
}
