package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.Architecture;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.param.ObZoneParam;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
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

@Slf4j
@Component
public class AtomicsInstructionSetChecker implements PreCheckItem {

    /**
     * The CPU flag looked up in the host's reported flag list; the match is exact and
     * case-sensitive.
     */
    private static final String ATOMIC_FLAG = "atomics";
    /**
     * Target versions below this value skip the check entirely, as compared by Version.compareTo.
     */
    private static final String MIN_OB_VERSION_FOR_LSE = "4.1.0.0";

    /**
     * Pool that runs the per-host tasks, one task for each distinct host ID.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;
    @Autowired
    private HostService hostService;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private PropertyManager propertyManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.ATOMICS_INSTRUCTION_SET.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // Declares the HOST_STATUS item as a prerequisite of this check.
        return List.of("HOST_STATUS");
    }

    @Override
    public boolean isAsync() {
        // execute fans the work out to precheckHostExecutor and blocks until every host task has
        // finished.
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
        log.info("start AtomicsInstructionSetChecker");

        // 1. Get and validate parameters
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // A null CreateObClusterParam in the context ends the check at once with the validation
        // cause.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Validate zones
        if (param.getZones() == null) {
            // Only null zones fail here; an empty zone list gets through and passes later because
            // no host IDs are found.
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "zones is empty"))
            );
        }

        // 2. Check version: only check when version >= MIN_OB_VERSION_FOR_LSE
        String obVersion = param.getFullVersion();
        // A missing version passes the check instead of failing it.
        if (obVersion == null) {
            log.warn("OB version is null, skip ATOMICS check");
            return PreCheckExecuteResult.passedResult();
        }

        Version curVersion = new Version(obVersion);
        Version minVersion = new Version(MIN_OB_VERSION_FOR_LSE);
        if (curVersion.compareTo(minVersion) < 0) {
            log.info("OB version {} is less than {}, skip ATOMICS check", obVersion, MIN_OB_VERSION_FOR_LSE);
            return PreCheckExecuteResult.passedResult();
        }

        // 3. Check arm-lse-supported config
        if (!propertyManager.isArmLseSupported()) {
            // With the LSE property off, no host is inspected, whatever its architecture.
            log.info("ocp.operation.ob.host.arm-lse-supported is false, skip the ATOMICS check");
            return PreCheckExecuteResult.passedResult();
        }

        // 4. Extract host IDs from all zones
        List<Long> hostIds = param.getZones().stream()
                .map(ObZoneParam::getServers)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        // This is reached when zones exist but hold no servers; that case passes.
        if (CollectionUtils.isEmpty(hostIds)) {
            log.warn("No host IDs found, skip ATOMICS check");
            return PreCheckExecuteResult.passedResult();
        }

        // 5. Check each host concurrently
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());
        // The list is wrapped with synchronizedList because tasks on several pool threads add to
        // it at the same time.
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(() -> {
                    try {
                        checkHostAtomicsSupport(hostId, allFailedCauses);
                    } catch (Exception e) {
                        log.error("Check host ATOMICS support failed, hostId: {}", hostId, e);
                        // Exceptions are turned into an unexpected-failure cause rather than
                        // rethrown, so one host's error fails the check without cancelling the
                        // other tasks.
                        allFailedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
                    }
                }, precheckHostExecutor))
                .collect(Collectors.toList());

        // 6. Wait for all checks to complete
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // 7. Check results
        if (!allFailedCauses.isEmpty()) {
            // Each host adds at most one cause, so the list size equals the number of failing
            // hosts.
            log.error("ATOMICS instruction set check failed, failed host count: {}", allFailedCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
        }

        log.info("ATOMICS instruction set check passed");
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * Appends at most one cause for the host: not found, or missing the atomics flag. Non-ARM
     * hosts and hosts with no reported flags add nothing.
     */
    private void checkHostAtomicsSupport(Long hostId, List<PreCheckFailedCause> allFailedCauses) {
        // Get host information
        Host host = hostService.findHost(hostId);
        // An unknown host ID fails the check with a not-found cause rather than being skipped.
        if (host == null) {
            log.error("Host not found, hostId: {}", hostId);
            allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_NOT_FOUND,
                    "Host",
                    hostId
            ));
            return;
        }

        // Skip check for non-ARM architecture
        if (!StringUtils.equals(Architecture.ARM.toString(), host.getArchitecture())) {
            // StringUtils.equals is null-safe, so a null or differently spelled architecture
            // counts as non-ARM and the host passes.
            log.debug("Host {} is not ARM architecture, skip ATOMICS check", hostId);
            return;
        }

        // Get remote host information
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // This is a remote call to the host's agent, made on the pool thread and bounded by the
        // item's 60-second timeout.
        HostInfoResult hostInfoResult = agentExecutor.getRemoteHostInfo();

        // A host that reports no flags, null or empty, passes with only a warning.
        if (CollectionUtils.isEmpty(hostInfoResult.getCpuFlags())) {
            log.warn("Host {} CPU flags is empty, cannot check ATOMICS support", hostId);
            return;
        }

        // The flags are copied into a HashSet so the membership test below is a single lookup.
        Set<String> cpuFlagsSet = new HashSet<>(hostInfoResult.getCpuFlags());
        if (!cpuFlagsSet.contains(ATOMIC_FLAG)) {
            log.error("Host {} does not support ATOMICS instruction set", hostId);
            // The cause names the host by its inner IP address rather than its ID.
            allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                    ErrorCodes.OB_CLUSTER_HOST_NOT_SUPPORT_ATOMICS,
                    host.getInnerIpAddress()
            ));
        }
    }
}
