/*
 * Verifies that every host named in the cluster-creation parameters exists and has a usable
 * status. execute takes the CreateObClusterParam from the context, extracts the host ids, and runs
 * checkHostStatus for each id as a separate task on the shared precheck host pool. All tasks
 * append to one synchronized list, and execute waits for all of them before reading it. The
 * framework sees the check as synchronous, since isAsync is false, but the per-host lookups run in
 * parallel. An empty host list passes; any recorded cause fails the whole item with the FAILED
 * status.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 主机状态检查器
 *
 * <p>检查项：
 * <ul>
 *   <li>检查主机是否存在</li>
 *   <li>检查主机状态是否可用</li>
 * </ul>
 *
 * <p>检查对象：主机
 */
@Component
@Slf4j
public class HostStatusChecker implements PreCheckItem {

    /**
     * A thread pool selected by qualifier and shared with JdkVersionChecker; its size limits how
     * many host lookups run at once.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private HostService hostService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.HOST_STATUS.getKey();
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
        return 30;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        return PreCheckStatus.FAILED;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start HostStatusChecker");

        // 从上下文中获取创建集群参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(
                context, CreateObClusterParam.class);
        // Returns a cause when the context holds no CreateObClusterParam, so later steps may
        // dereference param safely.
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // 从 param 获取主机 ID 列表
        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        // An empty or null host id list is treated as nothing to check, so it passes with a
        // warning instead of failing.
        if (CollectionUtils.isEmpty(hostIds)) {
            log.warn("No host IDs found in param, skip host status check");
            return PreCheckExecuteResult.passedResult();
        }

        // 并发检查每个主机的状态
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());

        // The list is synchronized because tasks on pool threads add causes concurrently; causes
        // appear in completion order, not in host id order.
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(
                        () -> checkHostStatus(hostId, allFailedCauses),
                        precheckHostExecutor))
                .toList();

        // join blocks until every task ends; an exception in findHost makes join throw a
        // CompletionException, which leaves execute, because unlike JdkVersionChecker nothing here
        // catches it.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Each host adds at most one cause, so the list size equals the number of failing hosts
        // that the log reports.
        if (!allFailedCauses.isEmpty()) {
            log.error("Host status check failed, failed host count: {}", allFailedCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
        }

        log.info("Host status check passed");
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * 检查单个主机状态
     */
    private void checkHostStatus(Long hostId, List<PreCheckFailedCause> allFailedCauses) {
        // Records at most one cause per host: not-found, with the label Host and the id, when
        // findHost returns null; otherwise a status-not-valid cause naming the host's inner IP
        // when isHostAvailable rejects its status.
        Host host = hostService.findHost(hostId);
        if (host == null) {
            log.error("Host not found, hostId: {}", hostId);
            allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_NOT_FOUND, "Host", hostId));
            return;
        }

        // 检查主机是否可用
        if (!ClusterOperationUtils.isHostAvailable(host.getStatus())) {
            log.error("Host {} status {} is not available", hostId, host.getStatus());
            // The inner IP address, not the id, identifies the host in this message.
            allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                    ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID,
                    host.getInnerIpAddress()));
        }
    }
}
