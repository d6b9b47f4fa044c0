/*
 * Checks object storage reachability from each listed host through that host's Agent executor and
 * gathers one failure entry for each host that throws or reports failure. Host ids are
 * deduplicated first. They are then checked one after another on the caller's thread, or as async
 * tasks on the pooled executor that are all joined before returning. Every check adds to one
 * synchronized list. A failure entry carries the host's inner IP when the host DAO is present.
 */
package com.veldevel.ocp.service.integration;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.logservice.StorageConnectivityResult;
import com.veldevel.ocp.executor.model.logservice.request.LogServiceCheckStorageRequest;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.integration.model.ObjectStorageConnectivityFailure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Object storage connectivity detection. Asks the Agent on each target host to check connectivity
 * to the object storage, concurrently when a pooled executor is available. If a host fails the
 * check, a failure entry is added to the returned list.
 */
@Service
@Slf4j
public class ObjectStorageConnectivityCheckService {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Optional; when absent, checks run sequentially on the calling thread.
     */
    @Autowired(required = false)
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    /**
     * Optional; when absent, failure entries carry a null host address.
     */
    @Autowired(required = false)
    private HostDaoManager hostDaoManager;

    /**
     * Check object storage connectivity from all the specified hosts.
     *
     * @param hostIds target Agent host IDs
     * @param secret  object storage configuration
     * @return list of hosts that failed the check; empty means all passed
     */
    public List<ObjectStorageConnectivityFailure> checkConnectivity(
            Collection<Long> hostIds, ObjectStorageSecret secret) {

        // Empty or null host ids, or a null secret, return an immutable empty list. That looks the
        // same as every host passing.
        if (CollectionUtils.isEmpty(hostIds) || secret == null) {
            return List.of();
        }

        // Synchronized because async tasks add to it concurrently; entries follow completion
        // order, not input order.
        List<ObjectStorageConnectivityFailure> failures = Collections.synchronizedList(new ArrayList<>());

        if (precheckHostExecutor == null) {
            // Synchronous execution when pooled executor is absent.
            hostIds.stream().distinct().forEach(hostId -> checkSingleHost(hostId, secret, failures));
            return failures;
        }

        // distinct drops repeated ids, so input [5, 5, 7] runs two checks, one each for host 5 and
        // host 7.
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .distinct()
                .map(hostId -> CompletableFuture.runAsync(
                        () -> checkSingleHost(hostId, secret, failures),
                        precheckHostExecutor))
                .toList();

        // Blocks until every task finishes. Because checkSingleHost catches Exception, a host's
        // problem becomes a list entry and does not fail the join.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        return failures;
    }

    private void checkSingleHost(Long hostId, ObjectStorageSecret secret,
            List<ObjectStorageConnectivityFailure> failures) {
        try {
            // Executor creation is inside the try, so a host that cannot be reached for an
            // executor still yields a failure entry.
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
            StorageConnectivityResult result = agentExecutor.checkLogServiceStorageConnectivity(buildRequest(secret));
            // A null result also counts as failure. The Agent's message is used when it is
            // non-empty; otherwise a fixed text is used.
            if (result == null || !result.isSuccess()) {
                String message = result != null && StringUtils.isNotEmpty(result.getMessage())
                        ? result.getMessage()
                        : "object storage connectivity check failed";
                failures.add(buildFailure(hostId, message));
            }
        } catch (Exception e) {
            log.error("Failed to check object storage connectivity on host {}", hostId, e);
            // The message can be null for exceptions thrown without one.
            failures.add(buildFailure(hostId, e.getMessage()));
        }
    }

    /**
     * Maps the secret's endpoint to the request's access domain name; a fresh request is built for
     * every host.
     */
    private LogServiceCheckStorageRequest buildRequest(ObjectStorageSecret secret) {
        return LogServiceCheckStorageRequest.builder()
                .accessDomainName(secret.getEndpoint())
                .region(secret.getRegion())
                .accessKeyId(secret.getAccessKeyId())
                .accessKeySecret(secret.getAccessKeySecret())
                .build();
    }

    private ObjectStorageConnectivityFailure buildFailure(Long hostId, String message) {
        String hostAddress = null;
        // A failed address lookup is only logged; the failure entry is still returned, with a null
        // address.
        if (hostDaoManager != null) {
            try {
                hostAddress = hostDaoManager.findHostEntity(hostId).getInnerIpAddress();
            } catch (Exception e) {
                log.warn("Failed to get host address for hostId {}", hostId, e);
            }
        }
        return ObjectStorageConnectivityFailure.builder()
                .hostId(hostId)
                .hostAddress(hostAddress)
                .message(message)
                .build();
    }

}
