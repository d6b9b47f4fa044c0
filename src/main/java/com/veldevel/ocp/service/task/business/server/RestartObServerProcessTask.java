/*
 * Restarts the observer process on the host of one server. run finds the server and its host,
 * stops the process, waits, and then starts it again, checking each phase with unExpected. The
 * start uses read-only or normal mode, chosen from OB_CLUSTER_START_MODE. cancel sets the
 * cancelled flag inherited from ObServerTaskHandler, and run clears that flag when it begins.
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
public class RestartObServerProcessTask extends ObServerTaskHandler implements Subtask {

    /**
     * These are the count arguments for the stop and start helpers. Only waitPeriod has a setter,
     * and it is package-private, so the counts are fixed per instance.
     */
    private int waitStopTimes = 10;
    private int waitStartTimes = 30;
    @Setter(AccessLevel.PACKAGE)
    private int waitPeriod = 20;

    @Override
    public String getName() {
        return "Restart observer process";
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
        // Cleared at the start so that a cancel from an earlier run on this instance does not
        // carry over.
        cancelled.set(false);
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr, "serverId is null");
        Long serverId = Long.valueOf(serverIdStr);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        String startModeStr = ContextUtils.getContextValue(context, ContextKey.OB_CLUSTER_START_MODE);
        ObStartMode obStartMode = ObStartMode.fromValue(startModeStr);
        long hostId = serverEntity.getHostId();

        // stop observer
        log.info("begin to stop observer process");
        boolean stopped = stopObServerProcess(hostId, waitStopTimes, waitPeriod);
        // The stop result is checked against OB_SERVER_NOT_QUIT before any start is attempted.
        ExceptionUtils.unExpected(stopped, ErrorCodes.OB_SERVER_NOT_QUIT, hostId);
        log.info("stop observer process success");

        waitAfterStopObServerProcess();
        
        // start observer
        log.info("begin to start observer process");
        // The library path is passed through unchanged and may be null when the context lacks it.
        String additionalLibPath = ContextUtils.getContextValue(context, ContextKey.LD_LIBRARY_PATH_VALUE);
        // Only READ_ONLY selects READONLY. Any other mode selects NORMAL, and because equals is
        // called on the constant, a null mode does too.
        boolean started = startObServerProcess(hostId, serverEntity,
                ObStartMode.READ_ONLY.equals(obStartMode) ? ObServerStartupMode.READONLY : ObServerStartupMode.NORMAL,
                waitStartTimes, waitPeriod, additionalLibPath);
        ExceptionUtils.unExpected(started, ErrorCodes.OB_SERVER_START_FAILED, hostId);
        log.info("start observer process success");

        return context;
    }

    /**
     * A failed restart is not reversed, so the process may be left stopped.
     */
    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }
}
