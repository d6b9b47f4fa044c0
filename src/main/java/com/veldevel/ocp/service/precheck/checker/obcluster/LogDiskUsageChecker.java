/*
 * Checks, for cluster creation, that the filesystem under the log path on each host has enough
 * free room. The requirement is an absolute size taken from the log_disk_size startup parameter,
 * or else a percentage from log_disk_percentage, which defaults to 90. execute validates the
 * input, passes shared-storage mode, starts one task per host on the precheck executor and joins
 * them, and the tasks gather their failures in a synchronized list. If no host fails, the result
 * is not a plain pass but WARN, carrying the used size of the log path on the first host;
 * otherwise it is FAILED with the gathered causes.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Check that the log path on each host has enough available disk space.
 */

@Slf4j
@Component
public class LogDiskUsageChecker implements PreCheckItem {

    private static final String STARTUP_PARAMETER_LOG_DISK_SIZE = "log_disk_size";
    private static final String STARTUP_PARAMETER_LOG_DISK_PERCENTAGE = "log_disk_percentage";
    /**
     * Used as the percentage requirement when no log_disk_percentage parameter is given, and
     * handed unchanged to checkDiskAvailablePercentage.
     */
    private static final int LOG_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT = 90;

    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private HostOperationService hostOperationService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.LOG_DISK_USAGE.getKey();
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
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start LogDiskUsageChecker");

        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Skip for DISTRIBUTED_SHARED_STORAGE mode
        if (param.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE) {
            return PreCheckExecuteResult.passedResult();
        }

        // Only a null zone list is rejected here; an empty one falls through to the path and host
        // id checks below.
        if (param.getZones() == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "zones is empty")));
        }

        String logPath = PreCheckParamExtractor.extractLogPath(param);
        if (StringUtils.isEmpty(logPath)) {
            log.warn("Log path is empty, log disk usage check failed");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "log path is empty")));
        }

        ObStartupParameters startupParameters = param.getStartupParameters();
        // A missing parameter set is replaced by a new default instance, so the stream lookups in
        // checkHostLogDiskUsage need no null check.
        if (startupParameters == null) {
            startupParameters = new ObStartupParameters();
        }

        // Check disk size on each host
        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        if (CollectionUtils.isEmpty(hostIds)) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "no host IDs found")));
        }

        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());
        // This effectively final copy exists because the lambda below cannot capture
        // startupParameters, which is reassigned above.
        ObStartupParameters finalStartupParameters = startupParameters;
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(
                        () -> checkHostLogDiskUsage(hostId, logPath, finalStartupParameters, allFailedCauses),
                        precheckHostExecutor))
                .toList();
        // Waits for every host task; failures caught inside a task appear only as entries in
        // allFailedCauses.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // This usage query on hostIds.get(0) runs synchronously and outside any try, so an
        // exception here leaves execute instead of becoming a cause; a null used size counts as 0
        // bytes.
        if (allFailedCauses.isEmpty()) {
            // Report the used size of the log path on the first host as a warning
            DiskUsage diskUsage = hostOperationService.getDiskUsage(hostIds.get(0), logPath);
            long usedSizeBytes = diskUsage.getUsedSizeBytes() != null ? diskUsage.getUsedSizeBytes() : 0L;
            DataSize usedSize = DataSize.ofBytes(usedSizeBytes);
            String usedSizeDisplay = usedSize.displayByBinaryUnit();
            PreCheckFailedCause warnCause = PreCheckFailedCause.builder()
                    .cause("")
                    .suggestionI18nKey("precheck.log_disk_usage.warn.suggestion")
                    .suggestionI18nArgs(new Object[]{usedSizeDisplay})
                    .build();
            log.info("Log disk usage check passed, used size: {}", usedSizeDisplay);
            // The status is set to WARN directly, because failedResult with getUnpassStatus would
            // give FAILED for what is actually the all-hosts-passed path.
            return PreCheckExecuteResult.builder()
                    .status(PreCheckStatus.WARN)
                    .failedCauseList(List.of(warnCause))
                    .build();
        }

        log.error("Log disk usage check failed, failed host count: {}", allFailedCauses.size());
        return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
    }

    /**
     * Chooses one requirement per host: when log_disk_size is present its parsed size is checked,
     * and only otherwise is the percentage used. When several parameters share a name, findAny may
     * return any one of them.
     */
    private void checkHostLogDiskUsage(Long hostId, String logPath, ObStartupParameters startupParameters,
            List<PreCheckFailedCause> allFailedCauses) {
        // DataSize.parse runs here, outside the try, so a value it cannot parse is thrown out of
        // the task rather than recorded as a failed cause.
        Optional<DataSize> logDiskSize = startupParameters.stream()
                .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_LOG_DISK_SIZE))
                .findAny()
                .map(ObParameterParam::getValue)
                .map(DataSize::parse);
        try {
            if (logDiskSize.isPresent()) {
                hostOperationService.checkDiskAvailableSize(hostId, logPath, logDiskSize.get());
            } else {
                // Integer.valueOf runs inside the try, so a non-numeric log_disk_percentage is
                // caught and passed to handleException; with neither parameter set, 90 is checked.
                Integer logDiskPercentage = startupParameters.stream()
                        .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_LOG_DISK_PERCENTAGE))
                        .findAny()
                        .map(ObParameterParam::getValue)
                        .map(Integer::valueOf)
                        .orElse(LOG_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT);
                hostOperationService.checkDiskAvailablePercentage(hostId, logPath, logDiskPercentage);
            }
        } catch (Exception e) {
            // These two codes are the disk-shortage outcomes of the two host checks above.
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(List.of(
                    ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH,
                    ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH
            ));

            // The lambda builds the cause from the code that handleException gives it. For an
            // OcpException it reuses the exception's args, or an empty array when they are null,
            // and picks the suggestion key from the exception's own error code. Any other
            // exception keeps a null key and empty args.
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes, errorCode -> {
                Object[] args = new Object[0];
                String suggestionKey = null;
                if (e instanceof OcpException) {
                    if (((OcpException) e).getArgs() != null) {
                        args = ((OcpException) e).getArgs();
                    }
                    if (((OcpException) e).getErrorCode() == ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH) {
                        suggestionKey = "precheck.log_disk_usage.log_disk_size.suggestion";
                    }
                    if (((OcpException) e).getErrorCode() == ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH) {
                        suggestionKey = "precheck.log_disk_usage.log_disk_percentage.suggestion";
                    }
                }
                return FailedCauseUtils.buildFailedCauseWithSuggestionKey(errorCode, suggestionKey, args);
            });

            // Each failing host adds exactly one cause, since handleException yields a single
            // cause per exception.
            allFailedCauses.add(failedCause);
        }
    }

}
