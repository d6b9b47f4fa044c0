/*
 * Runs a pre-check, before a binlog cluster is created, that asks an agent on each listed server
 * host to connect to the configured metadata database, and reports every host that cannot. execute
 * takes the cluster-creation request from the context and rejects a missing metadb config or an
 * empty host list. It then resolves the tenant, acquires its password and builds one connectivity
 * request that all hosts share. checkAllHostsConcurrently runs one task per host on the precheck
 * host executor, and each task appends failure causes to a synchronized list. The check passes
 * only when that list is still empty after every task has finished.
 */
package com.veldevel.ocp.service.precheck.checker.binlog;

import com.veldevel.ocp.binlog.request.CreateBinlogClusterRequest;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.binlog.request.CheckBinlogMetaDBConnectivityRequest;
import com.veldevel.ocp.executor.model.binlog.result.CheckBinlogMetaDBConnectivityResult;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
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
 * Pre-check item: Binlog MetaDB Connectivity Check
 * Verifies that all servers can connect to the metadb database.
 */
@Slf4j
@Component
public class BinlogMetadbConnectivityChecker implements PreCheckItem {

    /**
     * Thread pool that runs each host's check as a separate task, so the hosts are probed in
     * parallel rather than one after another.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    /**
     * Gives the agent executor for a host id; checkSingleHost asks it for a fresh one for each
     * host.
     */
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Resolves the metadb tenant, whose name and cluster name key the password lookup and form the
     * login user.
     */
    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private CredentialService credentialService;

    /**
     * Used only to find a host's inner IP address, which labels the source side of each failure
     * message.
     */
    @Autowired
    private HostDaoManager hostDaoManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.BINLOG_METADB_CONNECTIVITY.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        // Default limit in seconds for this item; the join in checkAllHostsConcurrently has no
        // timeout of its own.
        return 90;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        // Every failedResult built in this class uses this status, whether the cause is bad input,
        // a host failure or an unexpected exception.
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("Start binlog metadb connectivity check");

        // 1. Get request from context
        CreateBinlogClusterRequest request = PreCheckParamExtractor.getContextParam(context,
            CreateBinlogClusterRequest.class);
        // A non-null cause means the request is missing from the context, and the check stops
        // before any host is contacted.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(request,
            "CreateBinlogClusterRequest");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // 2. Get server host IDs and metadb config
        List<Long> serverHostIds = request.getServers();
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig = request.getMetadbConfig();

        // The metadb config is checked before the host list, so a request that lacks both reports
        // only the config error.
        if (metadbConfig == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "MetaDB config is required")));
        }

        // Null and empty host lists are both rejected here; with zero hosts the fan-out would add
        // no causes and the check would pass.
        if (CollectionUtils.isEmpty(serverHostIds)) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                    "Binlog server host list is empty")));
        }

        // This catch covers the tenant lookup, password acquisition and request building, so a
        // failure in any of them yields one unexpected-failure cause instead of per-host causes.
        try {
            // Get tenant for password acquisition
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(metadbConfig.getTenantId());

            // Build check request
            CheckBinlogMetaDBConnectivityRequest checkRequest = buildCheckRequest(metadbConfig, tenant);

            // Start concurrent check for all hosts
            List<PreCheckFailedCause> allFailedCauses = checkAllHostsConcurrently(
                serverHostIds, checkRequest, metadbConfig);

            // Return aggregated result
            if (!allFailedCauses.isEmpty()) {
                log.error("Binlog MetaDB connectivity check failed, failed count: {}", allFailedCauses.size());
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
            }

            log.info("Binlog MetaDB connectivity check passed for all {} hosts", serverHostIds.size());
            return PreCheckExecuteResult.passedResult();

        } catch (Exception e) {
            log.error("Unexpected error in binlog metadb connectivity check", e);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                List.of(FailedCauseUtils.buildUnexpectedFailedCause(e)));
        }
    }

    /**
     * Check all hosts concurrently, collect all failures.
     */
    private List<PreCheckFailedCause> checkAllHostsConcurrently(
        List<Long> hostIds,
        CheckBinlogMetaDBConnectivityRequest checkRequest,
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig) {

        // Pool threads add to this list at the same time, so it is synchronized; the causes end up
        // in completion order, not in hostIds order.
        List<PreCheckFailedCause> failedCauses = Collections.synchronizedList(new ArrayList<>());
        // One runAsync task per host id, duplicates included, and every task sends the same
        // checkRequest object.
        List<CompletableFuture<Void>> futures = hostIds.stream()
            .map(hostId -> CompletableFuture.runAsync(() -> {
                // This catch handles whatever escapes checkSingleHost, such as an exception from
                // the host lookup inside its own failure handling.
                try {
                    checkSingleHost(hostId, checkRequest, metadbConfig, failedCauses);
                } catch (Exception e) {
                    log.error("Unexpected error checking host {}", hostId, e);
                    failedCauses.add(buildExceptionFailedCause(hostId, metadbConfig, e));
                }
            }, precheckHostExecutor))
            .toList();

        // Wait for all tasks to complete
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Reached only after join has seen every task finish, so no task is still adding; a task
        // that itself threw makes join throw a CompletionException, which execute's catch reports
        // as one unexpected failure.
        return failedCauses;
    }

    /**
     * Check connectivity for a single host.
     */
    private void checkSingleHost(
        Long hostId,
        CheckBinlogMetaDBConnectivityRequest checkRequest,
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig,
        List<PreCheckFailedCause> failedCauses) {

        // The logged user is the routed full username; the password is not logged.
        log.info("Checking MetaDB connectivity: hostId={}, metadbAddress={}:{}, user={}",
            hostId, metadbConfig.getAddress(), metadbConfig.getPort(), checkRequest.getUser());

        try {
            // A failure to create the executor or to call the agent lands in the catch below as an
            // exception cause for this host.
            AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
            CheckBinlogMetaDBConnectivityResult result = executor.checkBinlogMetaDBConnectivityWithDetail(checkRequest);

            // Handle null result or connectable not true
            if (result == null || !Boolean.TRUE.equals(result.getConnectable())) {
                // A null result is passed through, and buildFailedCause then falls to its fallback
                // branch.
                failedCauses.add(buildFailedCause(hostId, result, metadbConfig));
            }

        } catch (Exception e) {
            // Exceptions are recorded rather than rethrown, so one unreachable host does not stop
            // the tasks for the other hosts.
            log.error("Failed to check host {} connectivity", hostId, e);
            failedCauses.add(buildExceptionFailedCause(hostId, metadbConfig, e));
        }
    }

    /**
     * Build check request with password.
     */
    private CheckBinlogMetaDBConnectivityRequest buildCheckRequest(
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig,
        ObTenantEntity tenant) {
        // Get password
        String obClusterName = tenant.getObCluster().getName();
        String obTenantName = tenant.getName();
        // The password is keyed by cluster name, tenant name and the plain username, not by the
        // routed full username built next.
        String password = credentialService.acquireObPassword(obClusterName, obTenantName,
            metadbConfig.getUsername());

        // Build username with tenant routing if needed
        String fullUsername = buildFullUsername(metadbConfig, obTenantName, obClusterName);

        // Host and port come straight from the metadb config, and this one request is reused for
        // every server host.
        return CheckBinlogMetaDBConnectivityRequest.builder()
            .host(metadbConfig.getAddress())
            .port(metadbConfig.getPort())
            .user(fullUsername)
            .password(password)
            .build();
    }

    /**
     * Build failed cause based on error type from agent.
     */
    private PreCheckFailedCause buildFailedCause(
        Long hostId,
        CheckBinlogMetaDBConnectivityResult result,
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig) {

        // errorType stays null for a null result or a result without a type, which sends the chain
        // below to the fallback branch.
        CheckBinlogMetaDBConnectivityResult.ErrorType errorType =
            (result != null && result.getErrorType() != null) ? result.getErrorType() : null;
        // A null or empty agent message becomes "no detail message", so every format below gets a
        // non-empty detail.
        String errorMessage = (result != null && StringUtils.isNotEmpty(result.getMessage()))
            ? result.getMessage() : "no detail message";
        // This lookup runs on the pool thread for each failing host; if it throws, the exception
        // reaches the catch in checkSingleHost.
        String innerIpAddress = hostDaoManager.findHostEntity(hostId).getInnerIpAddress();

        // Handle empty or null innerIpAddress
        if (null == innerIpAddress || innerIpAddress.isEmpty()) {
            // A missing inner IP replaces the connectivity cause with an illegal-argument cause,
            // so the agent's error type and message are dropped for that host.
            return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                String.format("Host %d inner IP address is null or empty", hostId));
        }

        // Map error type to specific error code
        if (errorType == CheckBinlogMetaDBConnectivityResult.ErrorType.NETWORK) {
            // Each known error type maps to its own error code, with the same arguments in order:
            // host inner IP, metadb address, metadb port and the agent message.
            return FailedCauseUtils.buildFailedCause(
                ErrorCodes.BINLOG_PRECHECK_METADB_CONNECTIVITY_NETWORK_FAILED,
                innerIpAddress,
                metadbConfig.getAddress(),
                metadbConfig.getPort(),
                errorMessage);
        } else if (errorType == CheckBinlogMetaDBConnectivityResult.ErrorType.DB_AUTH) {
            return FailedCauseUtils.buildFailedCause(
                ErrorCodes.BINLOG_PRECHECK_METADB_CONNECTIVITY_AUTH_FAILED,
                innerIpAddress,
                metadbConfig.getAddress(),
                metadbConfig.getPort(),
                errorMessage);
        } else if (errorType == CheckBinlogMetaDBConnectivityResult.ErrorType.DB_CONN) {
            return FailedCauseUtils.buildFailedCause(
                ErrorCodes.BINLOG_PRECHECK_METADB_CONNECTIVITY_DATABASE_FAILED,
                innerIpAddress,
                metadbConfig.getAddress(),
                metadbConfig.getPort(),
                errorMessage);
        } else if (errorType == CheckBinlogMetaDBConnectivityResult.ErrorType.DB_SERVICE_NO_RESPONSE) {
            return FailedCauseUtils.buildFailedCause(
                ErrorCodes.BINLOG_PRECHECK_METADB_CONNECTIVITY_DB_SERVICE_NO_RESPONSE,
                innerIpAddress,
                metadbConfig.getAddress(),
                metadbConfig.getPort(),
                errorMessage);
        } else if (errorType == CheckBinlogMetaDBConnectivityResult.ErrorType.TIMEOUT) {
            return FailedCauseUtils.buildFailedCause(
                ErrorCodes.BINLOG_PRECHECK_METADB_CONNECTIVITY_TIMEOUT,
                innerIpAddress,
                metadbConfig.getAddress(),
                metadbConfig.getPort(),
                errorMessage);
        } else {
            // Null or unknown error type
            String errorTypeDesc = errorType != null ? errorType.toString() : "NULL_RESULT";
            // A null or unrecognised type gets the generic check-failed code, a preformatted
            // message and no suggestion; the log shows NULL_RESULT when the type is null.
            log.warn("Unknown or null error type '{}' for host {}, using fallback error code",
                errorTypeDesc, hostId);
            return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                ErrorCodes.BINLOG_METADB_CONNECTIVITY_CHECK_FAILED,
                String.format("Host %s to MetaDB %s:%s connectivity check failed: %s",
                    innerIpAddress,
                    metadbConfig.getAddress(),
                    metadbConfig.getPort(),
                    errorMessage));
        }
    }

    /**
     * Handle exception during check.
     */
    private PreCheckFailedCause buildExceptionFailedCause(
        Long hostId,
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig,
        Exception e) {

        // When the message is null or empty, the class name stands in, for example
        // "TimeoutException (no detail message)".
        String exceptionDetail = (e.getMessage() != null && !e.getMessage().isEmpty())
            ? e.getMessage() : e.getClass().getSimpleName() + " (no detail message)";
        String innerIpAddress = hostDaoManager.findHostEntity(hostId).getInnerIpAddress();

        // Handle empty or null innerIpAddress
        if (null == innerIpAddress || innerIpAddress.isEmpty()) {
            // The same rule as in buildFailedCause applies: without an inner IP, the exception
            // detail is dropped and only the host id is reported.
            return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                String.format("Host %d inner IP address is null or empty", hostId));
        }

        String detailMessage = String.format(
            "Host %s to MetaDB %s:%s check exception: %s",
            innerIpAddress,
            metadbConfig.getAddress(),
            metadbConfig.getPort(),
            exceptionDetail);

        // Every exception, whatever its class, shares the generic check-failed code; only the
        // message tells them apart.
        return FailedCauseUtils.buildFailedCauseWithoutSuggestion(
            ErrorCodes.BINLOG_METADB_CONNECTIVITY_CHECK_FAILED,
            detailMessage);
    }

    /**
     * Build full username with tenant name and optional cluster name.
     *
     * @param metadbConfig the metadb configuration
     * @param tenantName the tenant name
     * @param obClusterName the OB cluster name
     * @return full username in format: username@tenantName, or username@tenantName#obClusterName when routed by cluster
     */
    private String buildFullUsername(
        CreateBinlogClusterRequest.BinlogClusterMetadbConfig metadbConfig,
        String tenantName,
        String obClusterName) {
        // A null routedByCluster counts as false. For example, user "binlog", tenant "meta" and
        // cluster "c1" give "binlog@meta#c1" when routed and "binlog@meta" otherwise.
        if (Boolean.TRUE.equals(metadbConfig.getRoutedByCluster())) {
            return String.format("%s@%s#%s", metadbConfig.getUsername(), tenantName, obClusterName);
        }
        return String.format("%s@%s", metadbConfig.getUsername(), tenantName);
    }
}
