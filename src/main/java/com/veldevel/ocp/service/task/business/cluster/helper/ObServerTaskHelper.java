/*
 * Task-side checks on OB server hosts. One polls until the observer process on every listed host
 * accepts the given user. Another asks one host's agent to test TCP reachability of a list of
 * server addresses. A third checks whether a host already has IO benchmark data. Polling interval
 * and retry cap are mutable static fields shared by every caller in the JVM; the setters change
 * them for all later waits.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;
import com.veldevel.ocp.executor.model.compute.CheckPortConnectResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortConnectRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class ObServerTaskHelper {

    /**
     * Pause between accessibility polls, in seconds as the setter's parameter name states; 5 by
     * default.
     */
    private static int waitProcessInterval = 5;

    /**
     * Upper bound on polling attempts; 180 by default, roughly 180 × 5 = 900 seconds at the
     * default interval.
     */
    private static int waitAccessibleMaxRetryTimes = 180;

    private ObServerTaskHelper() {
    }

    public static void waitAllObServerAccessible(List<Long> hostIds, String obUser, String password) {
        Validate.notEmpty(hostIds, "hostIds is empty");
        Validate.notNull(obUser, "obUser is null");
        log.info("begin to check server accessible, hostIds={}", hostIds);
        // The predicate t -> t ends the loop as soon as one round reports every host accessible.
        // Once the limit is hit, the supplier's COMMON_ILLEGAL_STATE exception is used.
        Retry.executeUntilWithLimit(() -> isAllObServerAccessible(hostIds, obUser, password), t -> t, waitProcessInterval,
                waitAccessibleMaxRetryTimes, () -> ExceptionUtils.newException(ErrorCodes.COMMON_ILLEGAL_STATE,
                        "not all ob server accessible"));
        log.info("all ob server accessible");
    }

    /**
     * A null or empty address list returns at once without creating an agent executor.
     */
    public static void checkServerNetwork(Long hostId, List<String> serverAddrs) {
        if (CollectionUtils.isEmpty(serverAddrs)) {
            return;
        }
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckPortConnectRequest request = new CheckPortConnectRequest();
        // Each address becomes its own check item with a single port. A port that is not numeric
        // makes parseInt throw before any check is sent.
        serverAddrs.forEach(addr -> {
            String[] split = IPUtils.splitAddress(addr);
            String ip = split[0];
            Integer port = Integer.parseInt(split[1]);
            request.put(CheckPortConnectItem.builder().ip(ip).portList(Collections.singletonList(port)).build());
        });
        CheckPortConnectResult result = executor.checkNetworkConnect(request);
        // The whole result, serialized to JSON, is handed to ExceptionUtils.unExpected along with
        // isAllConnectable() and COMMON_UNEXPECTED.
        ExceptionUtils.unExpected(result.isAllConnectable(),
                ErrorCodes.COMMON_UNEXPECTED, "check server network failed", JsonUtils.toJsonString(result));
    }


    /**
     * Any exception while checking any host turns the whole round into false instead of
     * propagating it, so the retry loop simply tries again. Otherwise, the round returns true only
     * when no host failed, and the failing host ids are logged.
     */
    private static boolean isAllObServerAccessible(List<Long> hostIds, String obUser, String password) {
        List<Long> unAccessibleHostIds = new ArrayList<>();
        try {
            for (Long hostId : hostIds) {
                if (!isObServerAccessible(hostId, obUser, password)) {
                    unAccessibleHostIds.add(hostId);
                }
            }
        } catch (Exception ex) {
            log.warn("Failed to check observer accessible, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            return false;
        }
        if (unAccessibleHostIds.size() > 0) {
            log.info("there exists server(s) still not accessible, hostIds={}",
                    StringUtils.join(unAccessibleHostIds, ","));
        }
        return unAccessibleHostIds.isEmpty();
    }

    private static boolean isObServerAccessible(Long hostId, String obUser, String password) {
        Validate.notNull(hostId, "hostId is null");
        Validate.notNull(obUser, "obUser is null");
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        return clusterHostOperationService.isObServerProcessAccessible(hostId, obUser, password);
    }

    /**
     * Zero is accepted and negative values are rejected. The new value applies to every later
     * waitAllObServerAccessible call in the JVM.
     */
    public static void setWaitProcessInterval(int intervalSecond) {
        ExceptionUtils.require(intervalSecond >= 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "intervalSecond");
        waitProcessInterval = intervalSecond;
    }

    public static void setWaitAccessibleMaxRetryTimes(int retryTimes) {
        ExceptionUtils.require(retryTimes >= 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "retryTimes");
        waitAccessibleMaxRetryTimes = retryTimes;
    }

    /**
     * True only when the host's IO performance list has at least one entry; a null or empty list
     * gives false.
     */
    public static boolean isIoResourceResultExists(long hostId) {
        Host host = Beans.hostService().findHost(hostId);
        List<IoBenchStair> ioPerformance = host.getIoPerformance();
        if (CollectionUtils.isNotEmpty(ioPerformance)) {
            log.info("The host has the io resource attribute: {}.", ioPerformance);
            return true;
        }
        return false;
    }
}
