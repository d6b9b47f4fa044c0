/*
 * Installs and starts the OCP agent on a host over SSH, then waits until it answers on its ports.
 * run first resolves the manager and monitor ports and the monitor agent quotas, and checks that
 * neither port is in use. It then installs the RPM and settles the quotas from earlier host config
 * or from the host's memory size, writing computed values back to the context. Last, it writes the
 * config, updates the systemd unit and starts the agent.
 */
package com.veldevel.ocp.service.task.business.host;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.system.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.system.NetStatInfo;
import com.veldevel.ocp.executor.model.system.request.CheckPortOccupiedRequest;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.util.AgentTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.service.task.util.MonagentResourceContextUtils;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Install ocp_agent rpm package on host
 *
 */
@Slf4j
public class InstallOcpAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Install ocp agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 540;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("[InstallOcpAgentTask] started");

        // prepare parameters for installation & config
        long hostId = ContextUtils.getHostId(c);
        // Ports stay strings for configOcpAgent; they are converted to Integer only for the port
        // check, where a non-numeric value throws before anything is installed.
        String mgragentPort = HostAgentHelper.getManagerPort(hostId, c.get(ContextKey.OCP_MANAGER_AGENT_HTTP_PORT));
        String monagentPort = HostAgentHelper.getMonitorPort(hostId, c.get(ContextKey.OCP_MONITOR_AGENT_HTTP_PORT));
        String monagentCpuQuota = MonagentResourceContextUtils.getMonagentCpuQuota(c, hostId);
        String monagentMemoryQuota = MonagentResourceContextUtils.getMonagentMemoryQuota(c, hostId);

        AgentInstallationTaskService agentInstallationService = Beans.agentInstallationTaskService();
        String installVersion = c.get(ContextKey.OCP_AGENT_INSTALL_VERSION.getValue());
        // IS_REINSTALL_HOST_AGENT defaults to false when absent, and Boolean.parseBoolean treats
        // anything other than a case-insensitive "true" as false.
        boolean isReinstall = Optional.ofNullable(c.get(
            ContextKey.IS_REINSTALL_HOST_AGENT)).map(Boolean::parseBoolean).orElse(false);
        Long softwarePackageId = ContextUtils.getContextLongValueDefaultNull(c, ContextKey.SOFTWARE_PACKAGE_ID);
        // This one SSH executor is reused for the port check, install, memory probe, config,
        // systemd update and start.
        SshExecutor executor = AgentTaskUtils.createSshExecutor(c);

        /*
         * Check whether the agent ports are occupied
         */
        checkAgentPortsAvailable(executor, Integer.valueOf(mgragentPort), Integer.valueOf(monagentPort));

        // install ocp agent
        String ocpAgentHomePath = Beans.propertyManager().getOcpAgentHomePath();

        agentInstallationService.installOcpAgentRpm(hostId, ocpAgentHomePath, installVersion,
                executor, isReinstall, softwarePackageId);

        // Earlier agent config for this host is read once into a map keyed by config names.
        Map<String, String> hostConfigMap = Beans.hostAgentConfigManager().getHistoryAgentConfig(hostId);

        // previously configured quotas take precedence
        if (hostConfigMap.containsKey("monagent.limit.cpu.quota")) {
            monagentCpuQuota = hostConfigMap.get("monagent.limit.cpu.quota");
        }
        if (hostConfigMap.containsKey("monagent.limit.memory.quota")) {
            // The stored memory quota carries a GiB unit that is stripped here, so "4GiB" becomes
            // "4" before it reaches configOcpAgent.
            monagentMemoryQuota = hostConfigMap.get("monagent.limit.memory.quota").replaceAll("GiB", "");
        }

        // Host memory is probed only while at least one quota is still blank, and only the blank
        // ones are replaced. A CPU quota from earlier config therefore survives even when memory
        // has to be computed.
        if (StringUtils.isBlank(monagentCpuQuota) || StringUtils.isBlank(monagentMemoryQuota)) {
            // Index 0 of the spec is taken as the CPU quota and index 1 as the memory quota.
            String[] spec = computeMonagentResourceSpec(executor, agentInstallationService);
            if (StringUtils.isBlank(monagentCpuQuota)) {
                monagentCpuQuota = spec[0];
                MonagentResourceContextUtils.putMonagentCpuQuota(c, hostId, monagentCpuQuota);
            }
            if (StringUtils.isBlank(monagentMemoryQuota)) {
                monagentMemoryQuota = spec[1];
                MonagentResourceContextUtils.putMonagentMemoryQuota(c, hostId, monagentMemoryQuota);
            }
        }
        agentInstallationService.configOcpAgent(hostId, executor, ocpAgentHomePath,
                mgragentPort, monagentPort, monagentCpuQuota, monagentMemoryQuota);

        agentInstallationService.updateAgentSystemdServiceFile(executor, ocpAgentHomePath);

        // The metric service's cached connect properties for this host are invalidated before the
        // agent starts, so values cached before this install are not reused.
        Beans.metricService().invalidConnectPropertiesCache(hostId);
        agentInstallationService.startOcpAgent(executor, ocpAgentHomePath);

        waitOcpAgentAvailable(hostId, mgragentPort, monagentPort);
        log.info("[InstallOcpAgentTask] completed");
        return c;
    }

    /**
     * Builds an agent executor pointed at the given ports and treats a successful host time read
     * as the sign that the agent is up. The read is repeated through Retry with the limits 3 and
     * 20.
     */
    private void waitOcpAgentAvailable(long hostId, String mgrAgentPort, String monAgentPort) {
        RemoteExecutorFactory remoteExecutorFactory = Beans.remoteExecutorFactory();
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutorWithPort(hostId,
                mgrAgentPort, monAgentPort);
        Retry.executeUntilSuccessWithLimit((Supplier<OffsetDateTime>) agentExecutor::getHostTime, null, 3, 20);
    }

    @Override
    public Context rollback(Context c) {
        log.info("[InstallOcpAgentTask] rollback started");

        SshExecutor executor = AgentTaskUtils.createSshExecutor(c);

        AgentInstallationTaskService agentInstallationService = BeanUtils.getBean(AgentInstallationTaskService.class);
        agentInstallationService.uninstallLegacyGoOcpAgent(executor);

        log.info("[InstallOcpAgentTask] rollback completed");
        return c;
    }

    /**
     * Checks both agent ports, manager first, for netstat entries in any state except TIME_WAIT,
     * FIN_WAIT1 and FIN_WAIT2. For example, entries in TIME_WAIT and LISTEN on one port give a
     * count of 1, so count == 0 is false for that port; TIME_WAIT alone gives 0.
     */
    private void checkAgentPortsAvailable(SshExecutor executor, Integer managerPort, Integer monitorPort) {

        // skip TIME_WAIT, FIN_WAIT1, FIN_WAIT2 status
        List<String> skipStatus = Lists.newArrayList("TIME_WAIT", "FIN_WAIT1", "FIN_WAIT2");
        PropertyManager propertyManager = Beans.propertyManager();
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();
        for (Integer port : new Integer[] {managerPort, monitorPort}) {
            CheckPortOccupiedRequest request = new CheckPortOccupiedRequest(port);
            CheckPortOccupiedResult result = executor.checkPortOccupied(request, timeout);
            List<NetStatInfo> netStatInfoList = result.getNetStatInfoList();
            long count = netStatInfoList.stream()
                .filter(netStatInfo -> !skipStatus.contains(netStatInfo.getStatus())).count();
            ExceptionUtils.unExpected(count == 0, ErrorCodes.COMMON_UNEXPECTED, "port is occupied", port);
        }
    }

    /**
     * Derives the monitor agent CPU and memory quotas from the host's total memory in GiB, read
     * over SSH.
     */
    private String[] computeMonagentResourceSpec(SshExecutor executor,
                                                 AgentInstallationTaskService agentInstallationService) {
        // Monagent allocate resources by host memory size.
        int timeout = Beans.propertyManager().getRemoteCommandDefaultTimeout();
        long totalMemoryGiB = executor.getHostTotalMemoryGiB(timeout);
        // A total of zero or less is treated as unknown and yields two nulls, which leaves any
        // blank quota null.
        if (totalMemoryGiB > 0) {
            return agentInstallationService.computeMonagentResourceSpec(totalMemoryGiB);
        }
        return new String[] {null, null};
    }
}
