/*
 * Starts the observer process of the server named in the context and fails the step if it does not
 * come up. run looks up the server entity and picks a read-only or normal startup mode from the
 * cluster start mode. It then hands the host, waiting settings and extra library path to the
 * inherited startObServerProcess. rollback stops the same server's process with the same waiting
 * settings and then calls waitAfterStopObServerProcess.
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

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
@Getter
public class StartObServerProcessTask extends ObServerTaskHandler implements Subtask {

    private int waitTimes = 30;
    private int waitPeriod = 20;

    @Override
    public String getName() {
        return "Start observer process";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public void cancel() {
        // Only sets the inherited cancelled flag; run clears it first, so a cancel from an earlier
        // run does not carry over.
        cancelled.set(true);
    }

    @Override
    public Context run(Context context) {
        cancelled.set(false);
        // The server id is read under SERVER_ID or SERVER_IDS and must be present; Long.valueOf
        // throws NumberFormatException on a non-numeric value.
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr);
        Long serverId = Long.valueOf(serverIdStr);
        String startModeStr = ContextUtils.getContextValue(context, ContextKey.OB_CLUSTER_START_MODE);
        ObStartMode obStartMode = ObStartMode.fromValue(startModeStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        log.info("begin to start observer process, clusterId={}, obClusterId={}, clusterType={}, serverIp={}",
                serverEntity.getCluster().getId(), serverEntity.getCluster().getObClusterId(),
                serverEntity.getCluster().getType(), serverEntity.getIp());
        String additionalLibPath = ContextUtils.getContextValue(context, ContextKey.LD_LIBRARY_PATH_VALUE);

        // Only the READ_ONLY start mode maps to READONLY startup; any other mode starts in NORMAL.
        boolean started = startObServerProcess(serverEntity.getHostId(), serverEntity,
                ObStartMode.READ_ONLY.equals(obStartMode) ? ObServerStartupMode.READONLY : ObServerStartupMode.NORMAL,
                waitTimes, waitPeriod, additionalLibPath);
        // A false result is reported as OB_SERVER_START_FAILED for this server id.
        ExceptionUtils.unExpected(started, ErrorCodes.OB_SERVER_START_FAILED, serverId);
        log.info("start observer process success");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr);
        Long serverId = Long.valueOf(serverIdStr);
        log.info("begin to kill observer process, serverId={}", serverId);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // Rollback reuses the run's wait settings and reports OB_SERVER_NOT_QUIT if the process
        // stays up.
        boolean stopped = stopObServerProcess(serverEntity.getHostId(), waitTimes, waitPeriod);
        ExceptionUtils.unExpected(stopped, ErrorCodes.OB_SERVER_NOT_QUIT, serverId);
        log.info("kill observer process success");
        // Called only after the stop is confirmed, as in StopObServerProcessTask.run.
        waitAfterStopObServerProcess();
        return context;
    }
}
