/*
 * For a request to create a standby cluster, checks that every standby host can reach every root
 * server of the primary cluster. execute reads the CreateObClusterParam from the context and
 * returns early in several cases: it passes when the type is not STANDBY or the primary has no
 * root servers, and it fails when no standby host ids are given. Otherwise it starts one task per
 * host on precheckHostExecutor, and each task tests that host against all primary addresses. Each
 * failing task adds one cause to a shared synchronized list. execute waits for every task and
 * fails if the list is not empty. getRootServers reads the primary's root servers either through
 * the leader OCP cluster or from the local DAO, depending on multi-cluster mode.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.service.precheck.common.FailedCauseUtils;
import com.veldevel.ocp.service.precheck.common.PreCheckParamExtractor;
import com.veldevel.ocp.service.precheck.model.PreCheckContext;
import com.veldevel.ocp.service.precheck.model.PreCheckExecuteResult;
import com.veldevel.ocp.service.precheck.model.PreCheckItem;
import com.veldevel.ocp.service.precheck.model.PreCheckItemKey;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Check network connectivity between standby cluster hosts and primary cluster hosts
 */
@Slf4j
@Component
public class PrimaryStandbyHostConnectivityChecker implements PreCheckItem {

    /**
     * Runs the per-host tasks, so its pool size limits how many hosts are probed at the same time.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private OcpClusterProperty ocpClusterProperty;

    /**
     * Optional bean. getRootServers dereferences it only when multi-cluster mode is enabled, so
     * that mode needs the bean to be present.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.PRIMARY_STANDBY_HOST_CONNECTIVITY.getKey();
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
        // The 60-second default belongs to the item, but execute's own join waits with no limit.
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start PrimaryStandbyHostConnectivityChecker");

        // Extract parameters using common utility methods
        CreateObClusterParam param = 
                PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // Returns a cause when the extracted param is null; a non-null cause ends the check as
        // FAILED before any network work is done.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // Any type other than STANDBY passes, since there is no primary to reach.
        if (param.getType() != ObClusterType.STANDBY) {
            log.info("Cluster type is not STANDBY, skip primary-standby host connectivity check");
            return PreCheckExecuteResult.passedResult();
        }

        // Get primary cluster root servers
        List<RootServer> rootServers = getRootServers(param);
        // With no root servers there is nothing to probe, so this case passes rather than fails.
        if (CollectionUtils.isEmpty(rootServers)) {
            log.warn("Primary cluster root server list is empty, skip check");
            return PreCheckExecuteResult.passedResult();
        }

        // Each host is tested against this full list; for example, 3 root servers and 2 hosts give
        // 2 tasks, each checking all 3 addresses.
        List<String> primaryServerAddrs = rootServers.stream()
                .map(RootServer::getAddress)
                .collect(Collectors.toList());

        // Get standby cluster hosts from context
        List<Long> standbyHostIds = PreCheckParamExtractor.extractHostIds(param);
        // An empty host list is a FAILED result with an illegal-argument cause, unlike the empty
        // root server case above.
        if (CollectionUtils.isEmpty(standbyHostIds)) {
            log.warn("Standby cluster host list is empty, skip check");
            return PreCheckExecuteResult.failedResult(
                    getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, 
                            "standby cluster host ids cannot be empty")));
        }

        // Synchronized because the tasks append from pool threads at the same time.
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());
        List<CompletableFuture<Void>> futures = standbyHostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(() -> {
                    try {
                        // Server -> Primary cluster servers
                        ObServerTaskHelper.checkServerNetwork(hostId, primaryServerAddrs);
                        log.info("Host {} connectivity check to primary cluster passed", hostId);
                    } catch (Exception e) {
                        log.error("Host {} connectivity check to primary cluster failed", hostId, e);
                        String errorMessage = e.getMessage() != null ? e.getMessage() 
                                : "Network connectivity check failed";
                        allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                                ErrorCodes.COMMON_UNEXPECTED, errorMessage));
                    }
                }, precheckHostExecutor))
                .toList();

        // Wait for all checks to complete
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Each host adds at most one cause, so the logged size is the failed host count; for
        // example, 4 hosts with 1 unreachable give a single cause and a FAILED result.
        if (!allFailedCauses.isEmpty()) {
            log.error("Primary-standby host connectivity check failed, failed host count: {}", allFailedCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
        }

        log.info("Primary-standby host connectivity check passed");
        return PreCheckExecuteResult.passedResult();
    }


    /**
     * In multi-cluster mode, asks the leader OCP cluster's operation manager for the primary by
     * name and obClusterId. Otherwise it looks up the primary by name through clusterDaoManager.
     * Both paths parse the entity's rootserver JSON. Exceptions thrown here are not caught by
     * execute.
     */
    private List<RootServer> getRootServers(CreateObClusterParam param) {
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
            ExceptionUtils.unExpected(leader != null,
                    "create ob cluster failed", "can not find leader ocp cluster");
            McObClusterOperationManager leaderOperationManager =
                    OcpMultiClusterOperationManagers.getMcObClusterOperationManager(leader);
            // The standby's own name is used as the primary's name, so the lookup relies on both
            // clusters sharing it.
            String primaryClusterName = param.getName();
            // getPrimaryClusterInfo() is dereferenced before the id check below, so the param must
            // carry primary cluster info.
            Long primaryObClusterId = param.getPrimaryClusterInfo().getObClusterId();
            ExceptionUtils.unExpected(primaryObClusterId != null,
                    "can not create standby cluster", "the primary cluster obClusterId is needed");
            McObCluster primaryCluster = leaderOperationManager
                    .getMcObClusterByNameAndObClusterId(primaryClusterName, primaryObClusterId);
            return ClusterModelMapper.buildRootSeverList(primaryCluster.getRootserverJson());
        } else {
            ObClusterEntity primaryEntity = clusterDaoManager.getPrimaryCluster(param.getName());
            return ClusterModelMapper.buildRootSeverList(primaryEntity.getRootserverJson());
        }
    }
}
