/*
 * Verifies that each host named in a cluster create request exists, is in a state fit for
 * OceanBase and runs no observer process. execute collects the host ids from the parameter, starts
 * one task per host on the precheckHostExecutor pool and waits for all of them. It fails if any
 * task recorded a cause. The tasks share one synchronized list of causes, which is the only state
 * they write.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.obops.cluster.param.CreateObClusterParam;
import com.veldevel.ocp.service.ob.ObConstraints;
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
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 创建 OceanBase 集群主机服务状态检查项
 * <p>
 * 检查参与创建的主机是否满足创建集群的条件：
 * <ul>
 *   <li>主机存在</li>
 *   <li>主机状态满足创建要求</li>
 *   <li>主机无 observer 进程占用</li>
 * </ul>
 * 此检查项支持并发执行（每个主机独立检查）
 */
@Slf4j
@Component
public class CreateObHostServiceChecker implements PreCheckItem {

    /**
     * Pool on which the per-host checks run, so a host list is checked in parallel instead of one
     * host after another.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    @Autowired
    private HostService hostService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.CREATE_OB_HOST_SERVICE.getKey();
    }

    @Override
    public List<String> getDependencies() {
        // 无依赖，可与其他检查项并行执行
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
        log.info("start CreateObHostServiceChecker");

        // 从上下文中提取参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(context, CreateObClusterParam.class);
        // A null zone list fails together with a null parameter, under the same message.
        if (param == null || param.getZones() == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "CreateObClusterParam is null")));
        }

        List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
        // An empty id list fails rather than passing, so a request with no hosts cannot get
        // through this item.
        if (CollectionUtils.isEmpty(hostIds)) {
            log.warn("No host IDs found, skip host service check");
            return PreCheckExecuteResult.failedResult(getUnpassStatus(),
                    List.of(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "host ids are null")));
        }

        // 并发检查所有主机
        List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());
        
        // Each task appends to the shared list from its own pool thread, hence the synchronized
        // wrapper. toList starts every task before the wait below.
        List<CompletableFuture<Void>> futures = hostIds.stream()
                .map(hostId -> CompletableFuture.runAsync(
                        () -> checkHostService(hostId, allFailedCauses),
                        precheckHostExecutor
                ))
                .toList();

        // 等待所有检查完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // Each failing host id adds exactly one cause, whether the host was not found or a
        // constraint rejected it, so the logged count is the number of failing host entries.
        if (!allFailedCauses.isEmpty()) {
            log.error("Host service check failed, failed host count: {}", allFailedCauses.size());
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
        }

        log.info("Host service check passed");
        return PreCheckExecuteResult.passedResult();
    }

    /**
     * 检查单个主机的服务状态
     *
     * @param hostId 主机 ID
     * @param allFailedCauses 失败原因收集列表
     */
    private void checkHostService(Long hostId, List<PreCheckFailedCause> allFailedCauses) {
        // A missing host is recorded and its constraint checks are skipped.
        Host host = hostService.findHost(hostId);
        if (host == null) {
            log.error("Host not found, hostId: {}", hostId);
            allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                    ErrorCodes.COMMON_NOT_FOUND, "Host", hostId));
            return;
        }

        // The host-state check runs first; if it throws, the observer-process check is not
        // reached, so a host yields at most one cause. An exception other than OcpException is not
        // caught here: it completes the task exceptionally, and join in execute rethrows it as a
        // CompletionException.
        try {
            // 检查主机是否可用于 OB
            ObConstraints.checkHostAvailableForOb(host);
            // 检查主机是否无 observer 进程
            ObConstraints.validateHostProcessNotExists(host, "observer");
        } catch (OcpException e) {
            // 使用统一的异常处理工具类生成失败原因
            Set<ErrorCodes> expectedErrorCodes = new HashSet<>(
                    List.of(ErrorCodes.OB_CLUSTER_HOST_OCCUPIED,
                            ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID));
            // The two listed codes, host occupied and host status not valid, are passed as the
            // expected codes for this item. FailedCauseUtils.handleException builds the cause from
            // the exception and that set.
            PreCheckFailedCause failedCause = FailedCauseUtils.handleException(e, expectedErrorCodes);
            allFailedCauses.add(failedCause);
        }
    }
}
