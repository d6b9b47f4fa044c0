/*
 * Warns when a host chosen for a new OB cluster has a JDK older than its architecture needs, but
 * only when the request includes a JVM environment config. execute validates the
 * CreateObClusterParam, loads all hosts in one batch into an id map, and then runs
 * checkHostJdkVersion for each host id on the shared precheck host pool. Each task asks that
 * host's agent for its JDK version and reduces it to a major number with parseJdkMajorVersion. The
 * minimum is 15 for the ARM architecture and 11 otherwise. Causes from all tasks go into one
 * synchronized list. Any cause yields the WARN status rather than a hard failure.
 */
package com.veldevel.ocp.service.precheck.checker.obcluster;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.Architecture;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.system.JdkVersionInfo;
import com.veldevel.ocp.executor.model.system.JdkVersionsResult;
import com.veldevel.ocp.executor.model.system.request.GetJdkVersionsRequest;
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
import java.util.Map;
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
 * JDK 版本检查器
 *
 * <p>检查项：
 * <ul>
 *   <li>检查各主机的 JDK 版本是否符合要求</li>
 *   <li>非 aarch64 架构要求 JDK >= 11</li>
 *   <li>aarch64 架构要求 JDK >= 15</li>
 * </ul>
 *
 * <p>检查对象：创建 OB 集群
 * <p>适用场景：
 * <ul>
 *   <li>创建 OB 集群（启用 JVM 环境配置时）</li>
 * </ul>
 */
@Component
@Slf4j
public class JdkVersionChecker implements PreCheckItem {

    // JDK 11 对应的主版本号
    private static final int MIN_JDK_VERSION = 11;
    // aarch64 架构要求的最低 JDK 版本（JDK 15）
    private static final int MIN_JDK_VERSION_AARCH64 = 15;

    /**
     * The same pool HostStatusChecker uses; it bounds how many agent calls run at once.
     */
    @Autowired
    @Qualifier("precheckHostExecutor")
    private ThreadPoolTaskExecutor precheckHostExecutor;

    /**
     * Creates a per-host AgentExecutor that asks the remote agent for its JDK versions.
     */
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Used once per execute to batch-load host records, so the tasks never query hosts themselves.
     */
    @Autowired
    private HostService hostService;

    @Override
    public String getItemKey() {
        return PreCheckItemKey.JDK_VERSION.getKey();
    }

    @Override
    public List<String> getDependencies() {
        return List.of();
    }

    @Override
    public boolean isAsync() {
        // The only checker here that declares itself asynchronous, because each host needs a
        // remote agent call.
        return true;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return 60;
    }

    @Override
    public PreCheckStatus getUnpassStatus() {
        // A too-old or unreadable JDK is reported as a warning, so it does not return FAILED for
        // the item.
        return PreCheckStatus.WARN;
    }

    @Override
    public PreCheckExecuteResult execute(PreCheckContext context) {
        log.info("start JdkVersionChecker");

        // 从上下文中获取创建集群参数
        CreateObClusterParam param = PreCheckParamExtractor.getContextParam(
                context, CreateObClusterParam.class);
        PreCheckFailedCause validationError = PreCheckParamExtractor.validateContextParamNotNull(param, "context");
        if (validationError != null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(validationError));
        }

        // This runs before the JVM config test, so null zones fail the item even when no JVM
        // environment is requested; an empty zones list is not caught here.
        if (param.getZones() == null) {
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                            ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "zones is empty")));
        }

        // 如果未启用 JVM 环境配置，跳过此检查
        if (param.getJvmEnvConfig() == null) {
            // Without a JVM environment config no JDK is needed, so the check passes.
            log.info("jvmEnvConfig is null, skip JDK version check");
            return PreCheckExecuteResult.passedResult();
        }

        try {
            // 从 param 获取主机 ID 列表
            List<Long> hostIds = PreCheckParamExtractor.extractHostIds(param);
            // No hosts means nothing to inspect, so the item passes with a warning log.
            if (CollectionUtils.isEmpty(hostIds)) {
                log.warn("No host IDs found, skip JDK version check");
                return PreCheckExecuteResult.passedResult();
            }

            // 批量查询主机信息
            List<Host> hosts = hostService.findHosts(hostIds);
            // Collectors.toMap throws IllegalStateException if findHosts returns two hosts with
            // one id; the outer catch turns that into one unexpected cause for the whole item.
            Map<Long, Host> hostMap = hosts.stream().collect(Collectors.toMap(Host::getId, host -> host));

            // Shared by all per-host tasks, which add to it concurrently.
            List<PreCheckFailedCause> allFailedCauses = Collections.synchronizedList(new ArrayList<>());

            List<CompletableFuture<Void>> futures = hostIds.stream()
                    .map(hostId -> CompletableFuture.runAsync(() -> {
                        // Any exception becomes a cause inside the task, so no future completes
                        // exceptionally and the join below does not throw.
                        try {
                            checkHostJdkVersion(hostId, hostMap, allFailedCauses);
                        } catch (Exception e) {
                            log.error("Check host JDK version failed, hostId: {}", hostId, e);
                            allFailedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
                        }
                    }, precheckHostExecutor))
                    .toList();

            // Blocks the calling thread until every host has been checked; no per-host timeout is
            // applied here.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Each host adds at most one cause, so the size is the number of hosts with a problem.
            if (!allFailedCauses.isEmpty()) {
                log.warn("JDK version check failed, failed host count: {}", allFailedCauses.size());
                return PreCheckExecuteResult.failedResult(getUnpassStatus(), allFailedCauses);
            }

            log.info("JDK version check passed");
            return PreCheckExecuteResult.passedResult();

        } catch (Exception e) {
            // Catches failures outside the tasks, such as findHosts or map building, and reports
            // them as one unexpected cause.
            log.error("error in JdkVersionChecker", e);
            return PreCheckExecuteResult.failedResult(getUnpassStatus(), List.of(
                    FailedCauseUtils.buildUnexpectedFailedCause(e)));
        }
    }

    /**
     * 检查单个主机的 JDK 版本
     *
     * @param hostId          主机 ID
     * @param hostMap         主机信息映射（hostId -> Host）
     * @param allFailedCauses 失败原因列表
     */
    private void checkHostJdkVersion(Long hostId, Map<Long, Host> hostMap,
                                     List<PreCheckFailedCause> allFailedCauses) {
        try {
            // Ids missing from the batch result give a not-found cause instead of stopping the
            // other hosts.
            Host host = hostMap.get(hostId);
            if (host == null) {
                log.error("Host not found, hostId: {}", hostId);
                allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithoutSuggestion(
                        ErrorCodes.COMMON_NOT_FOUND, "Host", hostId));
                return;
            }

            // 确定最低要求的 JDK 版本
            String hostArchitecture = host.getArchitecture();
            // Only an exact match with Architecture.ARM's string raises the minimum to 15; a null,
            // empty or different architecture keeps 11, so JDK 11 on an ARM host gets a warning.
            int minRequiredVersion = MIN_JDK_VERSION;
            if (StringUtils.isNotEmpty(hostArchitecture) && Architecture.ARM.toString().equals(hostArchitecture)) {
                minRequiredVersion = MIN_JDK_VERSION_AARCH64;
                log.debug("Host {} is aarch64 architecture, requiring JDK >= {}", hostId, minRequiredVersion);
            }

            // 获取 JDK 版本
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
            // Each host gets its own executor and request, so calls to different hosts do not
            // share state.
            GetJdkVersionsRequest request = new GetJdkVersionsRequest();
            request.setHostId(hostId);
            JdkVersionsResult result = agentExecutor.getJdkVersions(request);

            // A missing result or missing version info is reported as an invalid JDK version,
            // named by the host's inner IP.
            if (result == null || result.getJdkVersionInfo() == null) {
                log.warn("Host {} JDK version info is empty", hostId);
                allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_HOST_JDK_VERSION_INVALID,
                        host.getInnerIpAddress()));
                return;
            }

            JdkVersionInfo jdkVersionInfo = result.getJdkVersionInfo();
            String jdkVersion = jdkVersionInfo.getJdkVersion();
            // Prefers the IP address the agent reports and falls back to the stored inner IP when
            // it is empty.
            String hostIpAddress = StringUtils.isNotEmpty(jdkVersionInfo.getHostIpAddress())
                    ? jdkVersionInfo.getHostIpAddress() : host.getInnerIpAddress();

            // An empty version string is invalid here rather than treated as too low.
            if (StringUtils.isEmpty(jdkVersion)) {
                log.warn("Host {} JDK version is empty", hostId);
                allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_HOST_JDK_VERSION_INVALID,
                        hostIpAddress));
                return;
            }

            // 解析 JDK 版本号
            int majorVersion = parseJdkMajorVersion(jdkVersion);
            // -1 is the sentinel from parseJdkMajorVersion for any string it cannot read.
            if (majorVersion < 0) {
                log.warn("Host {} JDK version cannot be parsed: {}", hostId, jdkVersion);
                allFailedCauses.add(FailedCauseUtils.buildFailedCause(
                        ErrorCodes.OB_CLUSTER_HOST_JDK_VERSION_INVALID,
                        hostIpAddress));
                return;
            }

            // Example: "1.8.0_242" parses to 8, below 11, so a too-low cause is added with the IP,
            // the raw version and 11 as message arguments, and 11 again as the suggestion
            // argument.
            if (majorVersion < minRequiredVersion) {
                log.warn("Host {} JDK version {} is less than required version {} (architecture: {})",
                        hostId, jdkVersion, minRequiredVersion, hostArchitecture);
                allFailedCauses.add(FailedCauseUtils.buildFailedCauseWithSuggestionArgs(
                        ErrorCodes.OB_CLUSTER_HOST_JDK_VERSION_TOO_LOW,
                        new Object[]{hostIpAddress, jdkVersion, minRequiredVersion},
                        new Object[]{minRequiredVersion}));
            } else {
                log.info("Host {} JDK version {} check passed (required: {}, architecture: {})",
                        hostId, jdkVersion, minRequiredVersion, hostArchitecture);
            }

        } catch (Exception e) {
            // Catches anything thrown while handling this host, including agent call errors, and
            // records it as an unexpected cause for this host only.
            log.error("Check host JDK version failed, hostId: {}", hostId, e);
            allFailedCauses.add(FailedCauseUtils.buildUnexpectedFailedCause(e));
        }
    }

    /**
     * 解析 JDK 版本号的主版本号
     *
     * @param jdkVersion JDK 版本字符串，如 "1.8.0_242"、"11.0.1"、"15.0.0"
     * @return 主版本号，如 8、11、15；如果无法解析则返回 -1
     */
    private int parseJdkMajorVersion(String jdkVersion) {
        // Guards against null and "" only; a blank string like " " goes on, trims to "", and fails
        // parseInt below, returning -1.
        if (StringUtils.isEmpty(jdkVersion)) {
            return -1;
        }

        try {
            // 移除双引号（如果有）
            String cleanedVersion = jdkVersion.trim().replace("\"", "");

            // 按点拆分版本号字符串，如 "1.8.0_242" -> ["1", "8", "0_242"]，"11.0.1" -> ["11", "0", "1"]
            String[] parts = cleanedVersion.split("\\.");
            // Reachable when the string consists only of dots, because split drops trailing empty
            // strings and yields a zero-length array.
            if (parts.length == 0) {
                return -1;
            }

            // A first part that is not numeric, such as "17-ea", throws here and ends in the outer
            // catch with -1; "21" with no dots returns 21.
            int firstPart = Integer.parseInt(parts[0]);
            // JDK 8 及以下版本格式为 1.x.x，JDK 11 及以上为 x.x.x
            if (firstPart == 1 && parts.length > 1) {
                // JDK 8 及以下，取第二部分
                try {
                    // 移除可能的下划线后缀
                    String secondPart = parts[1];
                    // Drops anything after an underscore in the second part, so "1.8_x" still
                    // yields 8.
                    if (secondPart.contains("_")) {
                        secondPart = secondPart.split("_")[0];
                    }
                    // Legacy 1.x form: "1.8.0_242" returns 8; a bare "1" has no second part and
                    // returns 1 from the else branch.
                    return Integer.parseInt(secondPart);
                } catch (NumberFormatException e) {
                    // A non-numeric second part, such as "1.x.0", returns -1, which the caller
                    // reports as an invalid version.
                    log.warn("Failed to parse JDK version second part: {}", parts[1], e);
                    return -1;
                }
            } else {
                // JDK 11 及以上，取第一部分
                return firstPart;
            }
        } catch (NumberFormatException e) {
            // The outer catch covers a non-numeric first part and returns the same -1 sentinel.
            log.warn("Failed to parse JDK version: {}", jdkVersion, e);
            return -1;
        }
    }
}
