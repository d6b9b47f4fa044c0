/*
 * Makes sure the OceanBase server named in the context has I/O calibration data. When the skip
 * property is set to true it does nothing. When the server's host already has stored I/O bench
 * results, it pushes them to the server as a refresh. Otherwise it starts a calibration job if
 * none is running or the last one failed, polls until the job succeeds, and then checks the
 * measured output. Every cluster call builds a fresh DIRECT-mode ClusterOperator from CLUSTER_ID.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.enums.IoCalibrationStatus;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationInfo;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationOutput;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RunIoCalibrationJobTask implements Subtask {

    @Override
    public String getName() {
        return "Run io calibration";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long serverId = ContextUtils.getServerId(ctx);
        ObServerEntity serverEntity = Beans.clusterDaoManager().nullSafeGetServer(serverId);
        String ip = serverEntity.getIp();
        Integer port = serverEntity.getPort();
        log.info("Begin to run io calibration job, ip:{}, port:{}", ip, port);
        String skipIoBench = Beans.propertyService().getProperty("ocp.operation.ob.server.skip-io-bench");
        // Boolean.parseBoolean is true only for "true" in any letter case. An unset property gives
        // null, which parses as false, so calibration runs.
        if (Boolean.parseBoolean(skipIoBench)) {
            log.info("Config properties 'ocp.operation.ob.server.skip-io-bench' is true, so skip io calibration.");
            return ctx;
        }
        // Stored host results take priority over running a new job on the server.
        boolean hasIoResource = ObServerTaskHelper.isIoResourceResultExists(serverEntity.getHostId());
        if (hasIoResource) {
            refreshIoCalibration(ctx, serverEntity.getHostId(), ip, port);
        } else {
            runIoCalibration(ctx, ip, port);
        }
        return ctx;
    }

    private void refreshIoCalibration(Context ctx, Long hostId, String ip, Integer port) {
        Host host = Beans.hostService().findHost(hostId);
        List<IoBenchStair> ioPerformance = host.getIoPerformance();
        ExceptionUtils.require(CollectionUtils.isNotEmpty(ioPerformance),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"host io performance"});
        // Each stored stair becomes one string, and the strings are joined with commas into one
        // parameter list for the refresh call.
        List<String> ioCalibrations = ioPerformance.stream()
                .map(IoBenchStair::toIoCalibrationInfo).collect(Collectors.toList());
        String sqlParams = StringUtils.join(ioCalibrations, ",");
        ClusterOperator clusterOperator = getClusterOperator(ctx);
        clusterOperator.refreshIoCalibrationJob(ip, port, sqlParams);
    }

    private void runIoCalibration(Context ctx, String ip, Integer port) {
        // Wrapped in Retry, so a failure while reading status or starting the job is attempted
        // again within the given limits.
        Retry.executeUntilSuccessWithLimit(() -> {
            //run i/o calibration job
            IoCalibrationInfo calibrationInfo = getIoCalibrationInfo(ctx, ip, port);
            // A job is started only when none exists or the last one failed. An existing job that
            // is running or has succeeded is left alone, so a retry starts no duplicate.
            if (calibrationInfo == null || calibrationInfo.getStatus().isFailed()) {
                ClusterOperator clusterOperator = getClusterOperator(ctx);
                clusterOperator.runIoCalibrationJob(ip, port);
            } else {
                log.info("Io calibration job already exists, just waiting for finish");
            }
        }, null, 10, 20);
        // Polls calibrationOk until it returns true, for at most 1800 seconds (30 minutes), the
        // same as getDefaultTimeout.
        Retry.executeUntilWithTimeout(() -> calibrationOk(ctx, ip, port),
                ok -> ok, 5, Duration.ofSeconds(1800));
        log.info("Success to run io calibration job, ip:{}, port:{}", ip, port);
        ClusterOperator clusterOperator = getClusterOperator(ctx);
        checkIoCalibrationOutput(ip, port, clusterOperator);
    }

    /**
     * Missing info counts as not finished yet rather than as an error, so polling continues.
     */
    private boolean calibrationOk(Context ctx, String svrIp, Integer svrPort) {
        IoCalibrationInfo calibrationInfo = getIoCalibrationInfo(ctx, svrIp, svrPort);
        if (calibrationInfo == null) {
            return false;
        }
        IoCalibrationStatus status = calibrationInfo.getStatus();
        return status.isSuccess();
    }

    private IoCalibrationInfo getIoCalibrationInfo(Context ctx, String svrIp, Integer svrPort) {
        ClusterOperator clusterOperator = getClusterOperator(ctx);
        return clusterOperator.getIoCalibrationInfo(svrIp, svrPort);
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

    private ClusterOperator getClusterOperator(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        return Beans.userObOperatorFactory().createClusterOperator(clusterId, ConnectionMode.DIRECT);
    }

    private void checkIoCalibrationOutput(String ip, Integer port, ClusterOperator clusterOperator) {
        log.info("Begin to check io calibration output, ip:{}, port:{}", ip, port);
        HostOperationService hostOperationService = Beans.hostOperationService();
        List<IoCalibrationOutput> ioCalibrationOutputs = clusterOperator.getIoCalibrationOutput(ip, port);
        IoBenchOutput ioBenchOutput = new IoBenchOutput(new ArrayList<>());
        for (IoCalibrationOutput output : ioCalibrationOutputs) {
            // "READ" maps to mode 0 and any other string maps to 1. For example, "WRITE" becomes
            // 1.
            long mode = output.getMode().equals("READ") ? 0 : 1;
            IoBenchStair stair = new IoBenchStair(mode, output.getSize(),
                    output.getIops().doubleValue(), output.getLatency().doubleValue());
            ioBenchOutput.getIoBenchStairs().add(stair);
        }
        // The server's calibration rows are converted into IoBenchStair form so that the host
        // operation service's bench-output check can examine them.
        hostOperationService.checkIoBenchOutput(ioBenchOutput);
        log.info("Success to check io calibration output, ip:{}, port:{}", ip, port);
    }

}
