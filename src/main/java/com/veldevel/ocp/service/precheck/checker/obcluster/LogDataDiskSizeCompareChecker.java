/*
 * Compares, for a cluster-creation request, the total size of the filesystem holding the log path
 * with the one holding the data path on every target host, and warns where the log side is larger.
 * execute validates the context parameter, passes shared-storage mode at once, and rejects an
 * empty path or host list. It then starts one task per host on the precheck executor and waits for
 * all of them. The tasks share a synchronized list of causes, and any entry in it, including an
 * unexpected error on a single host, turns the whole result into WARN.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Check that log disk size is less than or equal to data disk size on each host.
 */
@Slf4j
@Component
public class LogDataDiskSizeCompareChecker implements PreCheckItem {

    /**
     * Runs the per-host disk queries in parallel, and execute blocks until every one of them has
     * finished.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private HostOperationService hostOperationService;

    @Autowired
    private HostService hostService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.LOG_DATA_DISK_SIZE_COMPARE.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of("HOST_STATUS");
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        // Every non-pass path in execute uses this status, so an empty path, a missing host list,
        // a larger log disk or a per-host error all give WARN rather than FAILED.
        return PreCheckStatus.WARN;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start LogDataDiskSizeCompareChecker");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // getContextParam may yield null when the context carries no CreateObClusterParam, and the
        // validation turns that into a cause instead of a later NullPointerException.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Skip for DISTRIBUTED_SHARED_STORAGE mode
        if (param.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            // Shared-storage clusters pass without any host being queried.
            return PreCheckExecuteResult.passedResult();
        }

        String logPath = PreCheckParamExtractor.extractLogPath(param);
        String dataPath = PreCheckParamExtractor.extractDataPath(param);

        // StringUtils.isEmpty treats null and "" alike, so either a missing or a blank path stops
        // the check before any host is contacted.
        if (StringUtils.isEmpty(logPath) || StringUtils.isEmpty(dataPath)) {
            log.warn("Log path or data path is empty, log path: {}, data path: {}", logPath, dataPath);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "log path or data path is empty")));
        }

        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        if (CollectionUtils.isEmpty(hostIds)) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "no host IDs found")));
        }

        // Check each host
        List<PreCheckFailedCause> allWarnCauses = Collections.synchronizedList(new ArrayList<>());
        // Each host id becomes its own runAsync task, and the synchronized list above is needed
        // because these tasks add to it from executor threads at the same time; a duplicated id is
        // checked twice and can add two causes.
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(
                        () -> checkHostLogDataDiskSize(hostId, logPath, dataPath, allWarnCauses),
                        precheckHostExecutor))
                .toList();
        // Each task catches Exception itself, so join normally returns once all hosts are done
        // instead of throwing.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (!allWarnCauses.isEmpty()) {
            // A host adds at most one cause, either the size warning or the error cause, so this
            // count equals the number of hosts that warned or failed.
            log.warn("Log disk size is greater than data disk size on {} hosts", allWarnCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allWarnCauses);
        }

        log.info("Log and data disk size check passed");
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Reads the disk usage of both paths on one host, treats a null total as 0 and compares the
     * totals. For example, log 500 GiB against data 400 GiB adds a warning, while equal totals
     * pass; with a null log total the log side is 0 and never warns, but a null data total with a
     * known log total does.
     */
    private void checkHostLogDataDiskSize(Long hostId, String logPath, String dataPath,
            List<PreCheckFailedCause> allWarnCauses) {
        try {
            DiskUsage logDiskUsage = hostOperationService.getDiskUsage(hostId, logPath);
            DiskUsage dataDiskUsage = hostOperationService.getDiskUsage(hostId, dataPath);

            long logDiskTotalSize = logDiskUsage.getTotalSizeBytes() != null ? logDiskUsage.getTotalSizeBytes() : 0L;
            long dataDiskTotalSize = dataDiskUsage.getTotalSizeBytes() != null ? dataDiskUsage.getTotalSizeBytes() : 0L;

            if (logDiskTotalSize > dataDiskTotalSize) {
                // Get host IP from hostService
                Host host = hostService.findHost(hostId);
                // When findHost returns null the host id itself names the host in the message, so
                // host 42 appears as "42".
                String hostIp = host != null ? host.getInnerIpAddress() : String.valueOf(hostId);
                PreCheckFailedCause warnCause = PreCheckFailedCause.builder()
                        .causeI18nKey("precheck.log_data_disk_size_compare.warn.cause")
                        .causeI18nArgs(new Object[]{hostIp})
                        .suggestionI18nKey("precheck.log_data_disk_size_compare.warn.suggestion")
                        .build();
                allWarnCauses.add(warnCause);
                log.warn("Log disk size ({}) is greater than data disk size ({}) on host {}",
                        logDiskTotalSize, dataDiskTotalSize, hostIp);
            }
        } catch (Exception e) {
            // Any exception from the disk queries or the host lookup becomes an unexpected-failure
            // cause in the same list, so it also makes the item WARN.
            log.error("Failed to check log and data disk size for hostId: {}", hostId, e);
            PreCheckFailedCause warnCause = FailedCauseUtils.buildUnexpectedFailedCause(e);
            allWarnCauses.add(warnCause);
        }
    }

}
