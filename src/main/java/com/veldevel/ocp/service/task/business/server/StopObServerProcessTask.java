/*
 * Stops the observer process of one server and, on rollback, starts it again. run looks up the
 * server entity and calls the inherited stopObServerProcess with this class's wait settings. It
 * fails with OB_SERVER_NOT_QUIT if the process stays up, then calls waitAfterStopObServerProcess.
 * rollback reads the cluster's sync status to choose read-only or normal startup and restarts the
 * process with the same settings, failing with OB_SERVER_START_FAILED if it does not come up.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
@Getter
public class StopObServerProcessTask extends ObServerTaskHandler implements Subtask {

    private int waitTimes = 10;
    private int waitPeriod = 20;

    @Override
    public String getName() {
        return "Stop observer process";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public void cancel() {
        // Only sets the cancelled flag; run clears it at start, so an earlier cancel does not
        // affect a new run.
        cancelled.set(true);
    }

    @Override
    public Context run(Context context) {
        cancelled.set(false);
        // The server id comes from SERVER_ID or SERVER_IDS; a missing value fails Validate and a
        // non-numeric one fails Long.valueOf.
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr, "serverId is null");
        Long serverId = Long.valueOf(serverIdStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        log.info("begin to kill observer process, clusterId={}, obClusterId={}, clusterType={}, serverIp={}",
                serverEntity.getCluster().getId(), serverEntity.getCluster().getObClusterId(),
                serverEntity.getCluster().getType(), serverEntity.getIp());
        boolean stopped = stopObServerProcess(serverEntity.getHostId(), waitTimes, waitPeriod);
        ExceptionUtils.unExpected(stopped, ErrorCodes.OB_SERVER_NOT_QUIT, serverId);
        log.info("kill observer process success");
        // Called only after the stop is confirmed, because an unconfirmed stop throws first.
        waitAfterStopObServerProcess();
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Rollback needs CLUSTER_ID as well as the server id, because the startup mode depends on
        // the cluster's stored sync status.
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        ObSyncStatus syncStatus = clusterEntity.getSyncStatus();
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr);
        Long serverId = Long.valueOf(serverIdStr);
        log.info("begin to start observer process, serverId={}", serverId);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // 启动 observer
        String additionalLibPath = ContextUtils.getContextValue(context, ContextKey.LD_LIBRARY_PATH_VALUE);
        // A cluster whose sync status is DISABLED_WITH_READ_ONLY restarts in READONLY mode, and
        // any other status in NORMAL; unlike StartObServerProcessTask, the context start mode is
        // not consulted.
        boolean started = startObServerProcess(serverEntity.getHostId(), serverEntity,
                ObSyncStatus.DISABLED_WITH_READ_ONLY.equals(syncStatus) ? ObServerStartupMode.READONLY
                    : ObServerStartupMode.NORMAL,
                waitTimes, waitPeriod, additionalLibPath);
        // No wait follows a successful restart here, unlike after the stop in run.
        ExceptionUtils.unExpected(started, ErrorCodes.OB_SERVER_START_FAILED, serverId);
        log.info("start observer process success");
        return context;
    }
}
