/*
 * Checks that every target host has enough free space at the data path before an OB cluster is
 * created. execute validates the parameters and derives the data path, startup parameters and host
 * IDs. It then runs checkHostDataDiskUsage for each host concurrently on the precheck executor,
 * and those tasks share one synchronized list of causes. A host is checked against a fixed
 * datafile_size when that startup parameter is given, otherwise against datafile_disk_percentage,
 * which defaults to 90. When no host fails, the item still reports WARN, using the first host's
 * used size as the suggestion argument. Shared-storage clusters get cache-disk suggestion keys
 * instead.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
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
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Check data disk usage on all hosts for creating an OB cluster.
 */
@Slf4j
@Component
public class DataDiskUsageChecker implements PreCheckItem {

    private static final String STARTUP_PARAMETER_DATAFILE_SIZE = "datafile_size";
    private static final String STARTUP_PARAMETER_DATAFILE_DISK_PERCENTAGE = "datafile_disk_percentage";
    /**
     * Percentage passed to the percentage check when datafile_disk_percentage is absent from the
     * startup parameters.
     */
    private static final int DATA_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT = 90;

    /**
     * Codes handed to FailedCauseUtils.handleException as the expected disk-space failures;
     * resolveSuggestionKey has a key for each of these two.
     */
    private static final Set<ErrorCodes> EXPECTED_DISK_SPACE_ERROR_CODES = Set.of(
            ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH,
            ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH);

    /**
     * Each of the three suggestion keys has a cache_disk twin below, chosen when the cluster mode
     * is DISTRIBUTED_SHARED_STORAGE.
     */
    private static final String WARN_SUGGESTION_KEY = "precheck.data_disk_usage.warn.suggestion";
    private static final String DATAFILE_SIZE_SUGGESTION_KEY =
            "precheck.data_disk_usage.datafile_size.suggestion";
    private static final String DATAFILE_DISK_PERCENTAGE_SUGGESTION_KEY =
            "precheck.data_disk_usage.datafile_disk_percentage.suggestion";

    private static final String CACHE_DISK_WARN_SUGGESTION_KEY =
            "precheck.data_disk_usage.cache_disk.warn.suggestion";
    private static final String CACHE_DISK_DATAFILE_SIZE_SUGGESTION_KEY =
            "precheck.data_disk_usage.cache_disk.datafile_size.suggestion";
    private static final String CACHE_DISK_DATAFILE_DISK_PERCENTAGE_SUGGESTION_KEY =
            "precheck.data_disk_usage.cache_disk.datafile_disk_percentage.suggestion";

    /**
     * Pool on which every per-host check runs, so the number of hosts checked at once depends on
     * this executor's configuration.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private HostOperationService hostOperationService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.DATA_DISK_USAGE.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // Declares HOST_STATUS as the item this check depends on.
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
        log.info("start DataDiskUsageChecker");
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Only null zones are rejected here; an empty zone list is caught below when it yields no
        // host IDs.
        if (param.getZones() == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "zones is empty")));
        }

        String dataPath = PreCheckParamExtractor.extractDataPath(param);
        if (StringUtils.isEmpty(dataPath)) {
            log.warn("Data path is empty, data disk usage check failed");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "data path is empty")));
        }

        ObStartupParameters startupParameters = param.getStartupParameters();
        // Missing startup parameters become an empty set, so every host falls back to the
        // percentage check at 90.
        if (startupParameters == null) {
            startupParameters = new ObStartupParameters();
        }

        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        if (CollectionUtils.isEmpty(hostIds)) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "no host IDs found")));
        }

        // Synchronized because tasks on different pool threads add to it at the same time.
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());

        // Effectively final copy needed because startupParameters is reassigned above and the
        // lambda must capture a final variable.
        ObStartupParameters finalStartupParameters = startupParameters;
        boolean aiCluster = isAiCluster(param);
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(() -> {
                    try {
                        checkHostDataDiskUsage(hostId, dataPath, finalStartupParameters, aiCluster, allFailedCauses);
                    } catch (Exception e) {
                        log.error("Check host data disk usage failed, hostId: {}, dataPath: {}",
                                hostId, dataPath, e);
                        allFailedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
                    }
                }, precheckHostExecutor))
                .collect(Collectors.toList());

        // Blocks until every host task has finished; only after this is the shared list complete
        // and read.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (allFailedCauses.isEmpty()) {
            // Even a full pass reports WARN, and the used size comes from the first host only. A
            // null used size is shown as zero bytes, and an exception from this call is not caught
            // here, so it propagates out of execute.
            DiskUsage diskUsage = hostOperationService.getDiskUsage(hostIds.get(0), dataPath);
            long usedSizeBytes = diskUsage.getUsedSizeBytes() != null ? diskUsage.getUsedSizeBytes() : 0L;
            DataSize usedSize = DataSize.ofBytes(usedSizeBytes);
            String usedSizeDisplay = usedSize.displayByBinaryUnit();
            PreCheckFailedCause warnCause = PreCheckFailedCause.builder()
                    .suggestionI18nKey(resolveWarnSuggestionKey(aiCluster))
                    .suggestionI18nArgs(new Object[] {usedSizeDisplay})
                    .build();
            log.info("Data disk usage check passed, used size: {}", usedSizeDisplay);
            return PreCheckExecuteResult.builder()
                    .status(PreCheckStatus.WARN)
                    .failedCauseList(List.of(warnCause))
                    .build();
        }

        // The logged number is the count of collected causes; each host adds at most one, from
        // either the inner or the outer catch.
        log.error("Data disk usage check failed, failed host count: {}", allFailedCauses.size());
        return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
    }

    /**
     * An explicit datafile_size takes precedence: when present only the size check runs, otherwise
     * only the percentage check. Any exception from parsing or checking is turned into one cause
     * whose suggestion arguments come from the exception.
     */
    private void checkHostDataDiskUsage(
            Long hostId, String dataPath, ObStartupParameters startupParameters,
            boolean aiCluster, List<PreCheckFailedCause> allFailedCauses) {
        try {
            resolveDatafileSize(startupParameters)
                    .ifPresentOrElse(
                            size -> hostOperationService.checkDiskAvailableSize(hostId, dataPath, size),
                            () -> hostOperationService.checkDiskAvailablePercentage(
                                    hostId, dataPath, resolveDiskPercentage(startupParameters)));
        } catch (Exception e) {
            // Arguments are taken before the lambda so the suggestion builder can reuse them for
            // whichever expected code matched.
            Object[] args = extractExceptionArgs(e);
            allFailedCauses.add(FailedCauseUtils.handleException(e, EXPECTED_DISK_SPACE_ERROR_CODES,
                    errorCode -> FailedCauseUtils.buildFailedCauseWithSuggestionKey(
                            errorCode, resolveSuggestionKey(errorCode, aiCluster), args)));
        }
    }

    private static boolean isAiCluster(CreateObClusterParam param) {
        // The DISTRIBUTED_SHARED_STORAGE mode is the only one that switches the suggestion keys to
        // their cache-disk variants.
        return param.getClusterMode() == ClusterMode.DISTRIBUTED_SHARED_STORAGE;
    }

    private static String resolveWarnSuggestionKey(boolean aiCluster) {
        return aiCluster ? CACHE_DISK_WARN_SUGGESTION_KEY : WARN_SUGGESTION_KEY;
    }

    /**
     * Returns null for any code other than the two disk-space codes, so such causes carry no
     * suggestion key.
     */
    private static String resolveSuggestionKey(ErrorCode errorCode, boolean aiCluster) {
        if (errorCode == ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH) {
            return aiCluster ? CACHE_DISK_DATAFILE_SIZE_SUGGESTION_KEY : DATAFILE_SIZE_SUGGESTION_KEY;
        }
        if (errorCode == ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH) {
            return aiCluster ? CACHE_DISK_DATAFILE_DISK_PERCENTAGE_SUGGESTION_KEY
                    : DATAFILE_DISK_PERCENTAGE_SUGGESTION_KEY;
        }
        return null;
    }

    /**
     * A non-OcpException, or one with null args, yields an empty array, so suggestion formatting
     * always gets a non-null array.
     */
    private static Object[] extractExceptionArgs(Exception e) {
        if (e instanceof OcpException
                && ((OcpException) e).getArgs() != null) {
            return ((OcpException) e).getArgs();
        }
        return new Object[0];
    }

    /**
     * For example, a datafile_disk_percentage of "80" yields 80, while an absent parameter yields
     * 90. A non-numeric value makes Integer.valueOf throw, and the catch in checkHostDataDiskUsage
     * receives that exception.
     */
    private static int resolveDiskPercentage(ObStartupParameters sp) {
        return sp.stream()
                .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_DATAFILE_DISK_PERCENTAGE))
                .findAny()
                .map(ObParameterParam::getValue)
                .map(Integer::valueOf)
                .orElse(DATA_PATH_DEFAULT_AVAILABLE_PERCENTAGE_REQUIREMENT);
    }

    /**
     * Returns empty when datafile_size is absent, which selects the percentage check. The value's
     * text format is whatever DataSize.parse accepts, and a parse failure is caught by the caller.
     */
    private static Optional<DataSize> resolveDatafileSize(ObStartupParameters sp) {
        return sp.stream()
                .filter(p -> StringUtils.equals(p.getName(), STARTUP_PARAMETER_DATAFILE_SIZE))
                .findAny()
                .map(ObParameterParam::getValue)
                .map(DataSize::parse);
    }
}
