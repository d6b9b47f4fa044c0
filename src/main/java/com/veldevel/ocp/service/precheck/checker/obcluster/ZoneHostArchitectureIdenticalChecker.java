/*
 * Cluster-creation precheck that checks the hosts of each zone in CreateObClusterParam are all of
 * one architecture. Each zone runs as its own task on the precheckHostExecutor pool. Tasks add
 * their causes to one synchronized list, and execute waits for every task before reading that
 * list. A zone that declares an architecture needs every host to equal it. A zone without one
 * needs all its hosts to share a single architecture.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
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
import java.util.Collections;
import java.util.List;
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
public class ZoneHostArchitectureIdenticalChecker implements PreCheckItem {

    /**
     * A shared pool picked by qualifier; each zone of the request becomes one task on it.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;
    @Autowired
    private HostService hostService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.ZONE_HOST_ARCHITECTURE_IDENTICAL.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        // Host lookups are local service calls, so the default timeout is 30 seconds rather than
        // 60.
        return 30;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start ZoneHostArchitectureIdenticalChecker");
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // A null param or null zone list returns one illegal-argument cause with no suggestion. An
        // empty zone list passes, since allOf over no futures completes at once and the list stays
        // empty.
        if (param == null || param.getZones() == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                            "context is empty")));
        }

        // Synchronized because zone tasks on different pool threads add causes at the same time.
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());

        // Process each zone asynchronously
        List<CompletableFuture<Void>> futures = param.getZones().stream()
                .map(zone -> CompletableFuture.runAsync(() -> checkZoneArchitecture(zone, allFailedCauses),
                        precheckHostExecutor))
                .toList();

        // Blocks until every zone task finishes. If a task throws, join throws
        // CompletionException, so execute fails with that exception instead of returning a result.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        if (!allFailedCauses.isEmpty()) {
            // The logged size counts failed causes. Under a declared architecture one zone can add
            // one cause per mismatching host.
            log.error("Zone host architecture check failed, failed zone count: {}", allFailedCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
        }

        log.info("Zone host architecture check passed");
        return PreCheckExecuteResult.passedResult();
    }

    private void checkZoneArchitecture(ObZoneParam zone, List<PreCheckFailedCause> allFailedCauses) {
        // A zone with a null or empty server list is skipped and adds no cause.
        List<Long> hostIds = zone.getServers();
        if (CollectionUtils.isEmpty(hostIds)) {
            log.warn("Zone {} has no hosts, skip architecture check", zone.getName());
            return;
        }

        // Look up each host of the zone
        List<Host> zoneHosts = hostIds.stream()
                .map(hostService::findHost)
                .toList();

        // An empty or null architecture selects the consistency branch, and a non-empty one
        // selects the match branch.
        String zoneArchitecture = zone.getArchitecture();

        // Logic A: zone.getArchitecture() is empty - check if all hosts have the same architecture
        if (StringUtils.isEmpty(zoneArchitecture)) {
            // distinct compares with equals, so hosts reporting "x86_64", "x86_64", "aarch64" give
            // two entries and fail. Null architectures collapse into one entry.
            List<String> hostArchList = zoneHosts.stream()
                    .map(Host::getArchitecture)
                    .distinct()
                    .collect(Collectors.toList());

            // Adds at most one cause per zone, naming the zone, however many architectures it
            // holds.
            if (hostArchList.size() > 1) {
                log.error("Zone {} hosts have inconsistent architecture: {}", zone.getName(), hostArchList);
                allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.COMPUTE_HOST_ARCH_NOT_CONSISTENT,
                        zone.getName()));
            }
        } else {
            // Logic B: zone.getArchitecture() is not empty - check each host matches zone architecture
            for (Host host : zoneHosts) {
                // StringUtils.equals is null-safe, so a host with a null architecture never
                // matches a non-empty zone architecture. Each mismatching host adds its own cause,
                // keyed by its inner IP address.
                if (!StringUtils.equals(zoneArchitecture, host.getArchitecture())) {
                    log.error("Host {} architecture {} does not match zone {} architecture {}",
                            host.getInnerIpAddress(), host.getArchitecture(), zone.getName(), zoneArchitecture);
                    allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                            ErrorCodes.OB_CLUSTER_HOST_ARCH_NOT_MATCH,
                            host.getInnerIpAddress()));
                }
            }
        }
    }

}
