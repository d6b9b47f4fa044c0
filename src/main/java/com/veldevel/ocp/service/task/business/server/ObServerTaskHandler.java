/*
 * Base class for server tasks that gathers their shared steps: starting and stopping observer,
 * arbitration and obshell processes on a host, starting, stopping, adding and deleting servers by
 * cluster command, and polling until conditions hold. Each process step first checks whether the
 * process already exists and returns true at once when it does. Otherwise it acts and then polls
 * with waitForProcessStarted or waitForProcessStopped, which sleep waitPeriod seconds before every
 * check and return false after waitTimes checks. All loops read the shared cancelled flag. Command
 * steps retry through tryOperateObServer, and add or delete refresh the cluster cache.
 */
package com.veldevel.ocp.service.task.business.server;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServerInnerStatus;
import com.veldevel.ocp.service.ob.ObOperationManager;
import com.veldevel.ocp.service.ob.StartArbitrationProcessParam;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ObServerTaskHandler {

    /**
     * Seconds between attempts in tryOperateObServer; the package-level setter lets code in this
     * package shorten it.
     */
    @Setter(AccessLevel.PACKAGE)
    private int waitRsNormalPeriod = 15;

    /**
     * Seconds slept by waitAfterStopObServerProcess.
     */
    @Setter(AccessLevel.PACKAGE)
    private int waitAfterStopProcess = 3;

    /**
     * Once true, checkServer stops polling and both process wait loops throw RuntimeException
     * instead of returning.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Observer and arbitration processes share this name and are told apart only by port, where a
     * port is given.
     */
    private final String PROCESS_NAME = "observer";
    private final String OBSHELL_PROCESS_NAME = "obshell";

    /**
     * Starts observer from the entity's install and run paths as its run user, then reports
     * whether it showed up within waitTimes polls; it returns true without acting when one already
     * runs on the entity's port.
     */
    protected boolean startObServerProcess(Long hostId, ObServerEntity serverEntity, ObServerStartupMode startupMode,
            int waitTimes, int waitPeriod, String additionalLibPath) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        ClusterHostOperationService clusterHostOperationService = BeanUtils.getBean(ClusterHostOperationService.class);
        // Checked with the port, so a process with the same name on another port does not count.
        boolean started = hostOperationService.processExists(hostId, PROCESS_NAME, serverEntity.getPort());
        if (started) {
            log.info("no need to start, observer process is running");
            return true;
        }
        log.info("begin to start observer process, host ip is {}", hostManager.getInnerIpAddress(hostId));
        ObPath obPath = ObPath.builder()
                .installPath(serverEntity.getInstallPath())
                .runPath(serverEntity.getRunPath())
                .build();
        clusterHostOperationService.startObServerProcess(hostId, obPath,
                serverEntity.getRunUser(), startupMode, additionalLibPath);
        return waitForProcessStarted(hostId, PROCESS_NAME, serverEntity.getPort(), waitTimes, waitPeriod);
    }

    protected boolean stopObServerProcess(Long hostId, int waitTimes, int waitPeriod) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        // This check has no port, so any observer on the host counts, and forceStopProcessByName
        // kills every process by that name. The wait that follows also passes a null port.
        boolean started = hostOperationService.processExists(hostId, PROCESS_NAME);
        if (!started) {
            log.info("no need to stop, observer process is not exist");
            return true;
        }
        log.info("try to kill observer process,address is {}", hostManager.getInnerIpAddress(hostId));
        hostOperationService.forceStopProcessByName(hostId, PROCESS_NAME);
        return waitForProcessStopped(hostId, PROCESS_NAME, null, waitTimes, waitPeriod);
    }

    /**
     * Uses the same process name as observer, so an observer already on param's port would count
     * as a running arbitration service and nothing would be started.
     */
    protected boolean startArbitrationService(StartArbitrationProcessParam param, int waitTimes, int waitPeriod) {
        Long hostId = param.getHostId();
        HostOperationService hostOperationService = Beans.hostOperationService();
        boolean started = hostOperationService.processExists(hostId, PROCESS_NAME, param.getSvrPort());
        if (started) {
            log.info("no need to start, arbitration process is running");
            return true;
        }
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        log.info("begin to start arbitration process, address is {}:{}",
                hostManager.getInnerIpAddress(hostId), param.getSvrPort());
        ObOperationManager obOperationManager = BeanUtils.getBean(ObOperationManager.class);
        obOperationManager.startArbitrationProcess(param);
        return waitForProcessStarted(hostId, PROCESS_NAME, param.getSvrPort(), waitTimes, waitPeriod);
    }

    /**
     * Unlike stopObServerProcess, this kill targets only svrPort, so an observer on another port
     * of the same host keeps running.
     */
    protected boolean stopArbitrationService(Long hostId, Integer svrPort, int waitTimes, int waitPeriod) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        boolean started = hostOperationService.processExists(hostId, PROCESS_NAME, svrPort);
        if (!started) {
            log.info("no need to stop, arbitration process is not exist");
            return true;
        }
        log.info("try to kill arbitration process, address is {}:{}",
                hostManager.getInnerIpAddress(hostId), svrPort);
        hostOperationService.forceStopProcess(hostId, PROCESS_NAME, svrPort);
        return waitForProcessStopped(hostId, PROCESS_NAME, svrPort, waitTimes, waitPeriod);
    }

    /**
     * A positive stop time means stopped. A null server or a null stop time throws
     * RuntimeException, so starting or stopping a server the cluster does not list fails here.
     */
    private Boolean isStopped(ObServer obServer) {
        long stopTime = Optional.ofNullable(obServer)
                .map(ObServer::getStopTime)
                .orElseThrow(() -> new RuntimeException("observer not valid, observer=" + obServer));
        return stopTime > 0L;
    }

    /**
     * Sleeps waitAfterStopProcess seconds, 3 by default.
     */
    void waitAfterStopObServerProcess() {
        TaskUtils.waitFor(waitAfterStopProcess);
    }

    /**
     * Sends the start command only when isStopped reports the server stopped; a running server
     * just gets logged.
     */
    void startObServer(Long clusterId, Long serverId) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);

        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        log.info("begin to start server, ip={}, port={}", serverEntity.getIp(), serverEntity.getPort());
        ObServer obServer = operator.getServer(serverEntity.getIp(), serverEntity.getPort());
        if (isStopped(obServer)) {
            // start server is retried on OceanBase errors
            tryOperateObServer(serverEntity.getIp(), serverEntity.getPort(), operator::startServer);
            log.info("start server success, ip={}, port={}", serverEntity.getIp(), serverEntity.getPort());
        } else {
            log.info("no need to execute start server command, ob server's stop time is {}", obServer.getStopTime());
        }
    }

    /**
     * Mirrors startObServer: the stop command is sent only while the stop time is still 0 or
     * below.
     */
    void stopObServer(Long clusterId, Long serverId) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        log.info("begin to stop server, ip={}, port={}", serverEntity.getIp(), serverEntity.getPort());
        ObServer obServer = operator.getServer(serverEntity.getIp(), serverEntity.getPort());
        if (!isStopped(obServer)) {
            // stop server is retried on OceanBase errors
            tryOperateObServer(serverEntity.getIp(), serverEntity.getPort(), operator::stopServer);
            log.info("stop server success, ip={}, port={}", serverEntity.getIp(), serverEntity.getPort());
        } else {
            log.info("no need to execute stop server command, ob server's stop time is {}", obServer.getStopTime());
        }
    }

    @SneakyThrows
    private void tryOperateObServer(String svrIp, Integer svrPort, BiConsumer<String, Integer> biConsumer) {
        Retryer<Void> retryer = RetryerBuilder.<Void>newBuilder()
                .retryIfExceptionOfType(OceanBaseException.class)
                .withWaitStrategy(WaitStrategies.fixedWait(waitRsNormalPeriod, TimeUnit.SECONDS))
                .withStopStrategy(StopStrategies.stopAfterAttempt(5))
                .build();
        try {
            retryer.call(() -> {
                biConsumer.accept(svrIp, svrPort);
                return null;
            });
        } catch (ExecutionException | RetryException e) {
            // In both cases the cause is the command's own exception, so the log shows OceanBase's
            // debug message when there is one.
            Throwable ex = e.getCause();
            String message = ex instanceof OceanBaseException
                    ? ((OceanBaseException) ex).getDebugMessage() : ex.getMessage();
            log.warn("operate observer failed, exception msg={}", message);
            throw e;
        }
    }

    /**
     * The add command is skipped when the cluster already lists the ip and port; either way the
     * cluster's cached resources are marked changed.
     */
    void addObServer(Long clusterId, String zoneName, String svrIp, Integer svrPort) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        log.info("begin to add server, zoneName={}, svrIp={}, svrPort={}", zoneName, svrIp, svrPort);
        if (operator.getServer(svrIp, svrPort) != null) {
            log.info("target observer has already been in cluster, no need to execute add server command");
        } else {
            operator.addServer(zoneName, svrIp, svrPort);
            log.info("add server by ob cmd success");
        }
        // The cache is told even when nothing was added.
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);
    }

    /**
     * Mirrors addObServer: the delete is sent only while the cluster still lists the server, and
     * the cache is marked changed either way.
     */
    void deleteObServer(Long clusterId, String zoneName, String svrIp, Integer svrPort) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        log.info("begin to delete server, svrIp={}, svrPort={}", svrIp, svrPort);
        if (operator.getServer(svrIp, svrPort) == null) {
            log.info("target observer is not in cluster, no need to execute delete server command");
        } else {
            deleteObServer(operator, zoneName, svrIp, svrPort);
            log.info("delete server by ob cmd success");
        }
        Beans.ocpCacheHelper().clusterResourceChanged(clusterId, null);
    }

    /**
     * Builds its operator from SystemObOperatorFactory, while the command steps use
     * UserObOperatorFactory.
     */
    void waitForSatisfied(Long clusterId, List<Server> serverList, BiPredicate<ObOperator, Server> predicate,
            Duration waitPeriod, Duration timeout) {
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        ObOperator operator = systemObOperatorFactory.createObOperator(clusterId, true);
        checkServer(operator, serverList, predicate, waitPeriod, timeout);
    }

    /**
     * Returns quietly on success, timeout, cancellation or thread interrupt, so a caller cannot
     * tell these apart from the return; a timeout only logs a warning. Only whole seconds of the
     * timeout count: a 90.5 s timeout gives a deadline 90,000 ms away.
     */
    void checkServer(ObOperator operator, List<Server> serverList, BiPredicate<ObOperator, Server> predicate,
            Duration waitPeriod, Duration timeout) {
        long timeToDie = System.currentTimeMillis() + timeout.getSeconds() * 1000;
        while (!cancelled.get() && !Thread.currentThread().isInterrupted()) {
            if (System.currentTimeMillis() > timeToDie) {
                log.warn("task was timeout!");
                break;
            }
            log.info("start to check server active");
            // allMatch stops at the first server that fails the predicate, and an empty list
            // counts as satisfied on the first pass.
            boolean allExpected = serverList.stream().allMatch(server -> predicate.test(operator, server));
            if (allExpected) {
                break;
            }
            // The period is truncated to whole seconds, so a sub-second waitPeriod sleeps 0
            // seconds and the loop polls without pause.
            TaskUtils.waitFor((int) waitPeriod.getSeconds());
        }
    }

    /**
     * A server counts as deleted when the cluster no longer lists it or its status equals CLEANUP
     * ignoring case. A server still being cleaned up therefore already passes, which makes this
     * usable as the predicate for waitForSatisfied.
     */
    boolean isServerDeleted(ObOperator operator, Server server) {
        ObServer obServer = operator.cluster().getServer(server.getIp(), server.getPort());
        log.info("server {}, obServer={}", server.getIp(), obServer);
        return obServer == null || ObServerInnerStatus.CLEANUP.toString().equalsIgnoreCase(obServer.getStatus());
    }

    /**
     * Error codes 4018 and 4628 are only logged as a delete of a server that does not exist; every
     * other OceanBaseException propagates to the caller.
     */
    private void deleteObServer(ClusterOperator operator, String zoneName, String svrIp, Integer svrPort) {
        try {
            operator.deleteServer(zoneName, svrIp, svrPort);
        } catch (OceanBaseException ex) {
            if (4018 == ex.getErrorCode() || 4628 == ex.getErrorCode()) {
                log.warn("delete observer that does not exist, msg={}", ex.getDebugMessage());
            } else {
                throw ex;
            }
        }
    }

    /**
     * Sleeps before each check, so even an immediate start costs one waitPeriod; for example,
     * waitTimes 3 and waitPeriod 5 check at about 5, 10 and 15 seconds. A waitTimes of 0 or less
     * returns false without checking, and cancellation throws rather than returning false.
     */
    public boolean waitForProcessStarted(Long hostId, String processName, Integer svrPort,
            int waitTimes, int waitPeriod) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        boolean started = false;
        for (int i = 0; i < waitTimes; i++) {
            if (cancelled.get()) {
                throw new RuntimeException("task was cancelled");
            }
            log.info("wait for process: {} to start, waitTimes={}", processName, i + 1);
            TaskUtils.waitFor(waitPeriod);
            started = hostOperationService.processExists(hostId, processName, svrPort);
            if (started) {
                log.info("process {} started", processName);
                break;
            }
        }
        return started;
    }

    private boolean waitForProcessStopped(Long hostId, String processName, Integer svrPort,
            int waitTimes, int waitPeriod) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        boolean stopped = false;
        for (int i = 0; i < waitTimes; i++) {
            if (cancelled.get()) {
                throw new RuntimeException("task was cancelled");
            }

            log.info("wait for process {} to stop, waitTimes={}", processName, i + 1);
            TaskUtils.waitFor(waitPeriod);
            if (!hostOperationService.processExists(hostId, processName, svrPort)) {
                log.info("process {} has been killed", processName);
                stopped = true;
                break;
            }

            // From the halfway attempt on, every miss sends another force stop. With waitTimes 6,
            // 6 / 2 = 3, so the misses at i = 3, 4 and 5 each re-send it. With waitTimes 1 it
            // fires after the only check.
            if (i >= waitTimes / 2) {
                log.info("try to force kill process {}", processName);
                hostOperationService.forceStopProcess(hostId, processName, svrPort);
            }
        }
        return stopped;
    }

    /**
     * The existence check has no port, so any obshell on the host counts as running, while the
     * wait after starting checks the port configured in PropertyManager.
     */
    protected boolean startObShellProcess(Long hostId, String installPath, String runPath, String ip,
            String password, int waitTimes, int waitPeriod) {
        ClusterHostOperationService clusterHostOperationService = BeanUtils.getBean(ClusterHostOperationService.class);
        final HostOperationService hostOperationService = Beans.hostOperationService();
        boolean started = hostOperationService.processExists(hostId, OBSHELL_PROCESS_NAME);

        if (started) {
            log.info("no need to start, obshell process is running");
            return true;
        }

        log.info("begin to start obshell process, hostId= {}, ip= {}", hostId, ip);
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        Integer obshellPort = propertyManager.getObShellPort();
        clusterHostOperationService.startObShellServerProcess(hostId, installPath, runPath, obshellPort, ip, password);
        return waitForProcessStarted(hostId, OBSHELL_PROCESS_NAME, obshellPort, waitTimes, waitPeriod);
    }

    /**
     * Stops obshell through stopShellServerProcess with the install path rather than a kill by
     * name; if obshell lingers, waitForProcessStopped force-stops it from the halfway attempt.
     */
    protected boolean stopObShellProcess(Long hostId, String installPath, int waitTimes, int waitPeriod) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        boolean started = hostOperationService.processExists(hostId, OBSHELL_PROCESS_NAME);
        if (!started) {
            log.info("no need to stop, obshell process is not exist");
            return true;
        }
        log.info("try to kill obshell process, hostId={}", hostId);
        ClusterHostOperationService clusterHostOperationService = BeanUtils.getBean(ClusterHostOperationService.class);
        clusterHostOperationService.stopShellServerProcess(hostId, installPath);
        return waitForProcessStopped(hostId, OBSHELL_PROCESS_NAME, null, waitTimes, waitPeriod);
    }
}
