/*
 * Starts an arbitration service process on its host, and rollback stops that process again. Run
 * reads the id from ARBITRATION_SERVICE_ID or ARBITRATION_SERVICE_IDS and loads the entity. It
 * then resolves the version and monitor port, builds a StartArbitrationProcessParam and calls the
 * inherited startArbitrationService. A false result is turned into an
 * ARBITRATION_PROCESS_START_FAILED error. Cancel sets the inherited cancelled flag, which run
 * resets at its start.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.service.ob.StartArbitrationProcessParam;
import com.veldevel.ocp.service.task.business.server.ObServerTaskHandler;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class StartArbitrationServiceTask extends ObServerTaskHandler implements Subtask {

    private final int waitTimes = 30;
    private final int waitPeriod = 20;

    @Override
    public String getName() {
        return "Start arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // Clears any earlier cancel. Retry calls run, so without this reset a cancelled attempt
        // would carry its flag into the next one.
        cancelled.set(false);
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        log.info("Begin to start arbitration service, arbitration id:{}", arbitrationId);
        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        String targetVersion = ctx.get(ContextKey.TARGET_ARBITRATION_VERSION);
        // StringUtils.isEmpty covers both an absent key and an empty value. Example: with no
        // TARGET_ARBITRATION_VERSION, the entity's stored version drives both the monitor-port
        // check and the start parameters.
        if (StringUtils.isEmpty(targetVersion)) {
            targetVersion = entity.getVersion();
        }

        // For versions without monitor-port support, null is passed to the builder. Otherwise
        // ArbitrationTaskContextUtils derives the port from the context, the id and the entity's
        // stored monitor port.
        Integer monitorPort = ArbitrationVersionUtils.isMonitorPortSupported(targetVersion)
                ? ArbitrationTaskContextUtils.getMonitorPort(ctx, arbitrationId, entity.getMonitorPort())
                : null;
        // start arbitration service process
        StartArbitrationProcessParam param = StartArbitrationProcessParam.builder()
                .hostId(entity.getHost().getId())
                .version(targetVersion)
                .installPath(entity.getInstallPath())
                .runPath(entity.getRunPath())
                .runUser(entity.getRunUser())
                .svrIp(entity.getSvrIp())
                .svrPort(entity.getSvrPort())
                .monitorPort(monitorPort)
                .startupParameters(entity.getStartupParameters()).build();
        // If start reports false, require throws with the wrapped inner host IP and the service IP
        // as message arguments, and the success log is skipped.
        boolean started = startArbitrationService(param, waitTimes, waitPeriod);
        // fail when the process did not come up
        ExceptionUtils.require(started,
                ErrorCodes.ARBITRATION_PROCESS_START_FAILED,
                new Object[] {IPUtils.warpIP(entity.getHost().getInnerIpAddress()), entity.getSvrIp()});
        log.info("Success to start arbitration service, arbitration id:{}", arbitrationId);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        return run(ctx);
    }


    /**
     * The process is located by host id and service port only; version and start parameters play
     * no part in stopping it.
     */
    @Override
    public Context rollback(Context ctx) {
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        log.info("Begin to kill arbitration service process, arbitration id:{}", arbitrationId);
        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);

        boolean stopped = stopArbitrationService(entity.getHost().getId(), entity.getSvrPort(), waitTimes,
                waitPeriod);
        // fail when the process did not stop
        ExceptionUtils.require(stopped,
                ErrorCodes.ARBITRATION_PROCESS_STOP_FAILED,
                new Object[] {IPUtils.warpIP(entity.getHost().getInnerIpAddress()),
                        entity.getSvrIp()});

        log.info("Success to stop arbitration service, arbitration id:{}", arbitrationId);
        return ctx;
    }

    /**
     * Up to 3 retries, each rerunning run in full, including rebuilding the start parameters from
     * the entity.
     */
    @Override
    public int getRetryCount() {
        return 3;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}
