/*
 * Resolves the HTTP ports of a host's manager agent and monitor agent, and decides whether an
 * agent can reinstall itself. Configured ports are taken from an explicit context value, then from
 * the host agent record, then from property defaults. Runtime ports come from the processes the
 * agent reports and fall back to the configured ports. useAgentSelfReinstall treats a difference
 * between the runtime and configured ports as a changed port.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class HostAgentHelper {

    public static String getManagerPort(Long hostId) {
        // Passing null skips the context-port step, so the lookup starts at the host agent record.
        return getManagerPort(hostId, null);
    }

    public static String getManagerPort(Long hostId, String contextPort) {
        return getPort(hostId, contextPort, HostAgent::getManagerPort,
                () -> Beans.propertyManager().getAgentManagerHttpPort());
    }

    public static String getMonitorPort(Long hostId) {
        return getMonitorPort(hostId, null);
    }

    public static String getMonitorPort(Long hostId, String contextPort) {
        return getPort(hostId, contextPort, HostAgent::getMonitorPort,
                () -> Beans.propertyManager().getAgentMonitorHttpPort());
    }

    private static String getPort(Long hostId, String contextPort, Function<HostAgent, String> portFunc,
            Supplier<Integer> defaultPort) {
        // A non-empty context port wins without any lookup.
        if (StringUtils.isNotEmpty(contextPort)) {
            return contextPort;
        }
        Optional<HostAgent> hostAgentOptional = Beans.hostAgentService().findHostAgentByHostId(hostId);
        String hostPort = null;
        if (hostAgentOptional.isPresent()) {
            hostPort = portFunc.apply(hostAgentOptional.get());
        }
        if (StringUtils.isNotEmpty(hostPort)) {
            return hostPort;
        }
        // Reached when there is no agent record or its port is empty; the integer default is
        // returned as a string.
        return defaultPort.get().toString();
    }

    // 优先使用agent上报的runtime端口；取不到或包含多个端口时，使用配置的端口
    public static String getMgrAgentRuntimePort(Long hostId) {
        // Picks a reported process whose start command contains "ocp_mgragent".
        String port = getRuntimePort(hostId, "ocp_mgragent");
        if (StringUtils.isBlank(port) || port.contains(";")) {
            port = HostAgentHelper.getManagerPort(hostId);
        }
        return port;
    }

    public static String getMonAgentRuntimePort(Long hostId) {
        // Same lookup as the manager agent, but it matches "ocp_monagent" and falls back to the
        // monitor port.
        String port = getRuntimePort(hostId, "ocp_monagent");
        if (StringUtils.isBlank(port) || port.contains(";")) {
            port = HostAgentHelper.getMonitorPort(hostId);
        }
        return port;
    }

    // 通过agent的runtime查询监听的port
    private static String getRuntimePort(Long hostId, String startCommand) {
        Optional<HostAgent> hostAgentOptional = Beans.hostAgentService().findHostAgentByHostId(hostId);
        if (hostAgentOptional.isEmpty()) {
            return null;
        }
        HostAgent hostAgent = hostAgentOptional.get();
        // findAny means that if several processes match, any one of them may be used.
        Optional<HostAgentProcess> ocpMgragent = hostAgent.getProcesses().stream()
                .filter(process -> StringUtils.contains(process.getStartCommand(), startCommand))
                .findAny();
        // Returns the raw ports string, or null when no process matches.
        return ocpMgragent.map(HostAgentProcess::getPorts).orElse(null);
    }

    // 判断是否可以走agent自举的方式
    // 1. agent版本必须支持自举VERSION >= 3.2.0
    // 2. agent必须正常运行状态
    // 3. ocpagent安装路径没有修改
    // 4. ocpagent端口没有修改
    public static boolean useAgentSelfReinstall(Optional<HostAgent> hostAgentOptional) {
        // The force-SSH property overrides every other check.
        if (Beans.propertyManager().isForceSSHInstallAgent()) {
            return false;
        }
        if (hostAgentOptional.isEmpty()) {
            return false;
        }
        HostAgent hostAgent = hostAgentOptional.get();

        // The agent must be in an available state.
        if (!hostAgent.getStatus().isAvailable()) {
            return false;
        }

        // version >= "3.2.0"
        if (!agentVersionSupportsReinstall(hostAgent)) {
            return false;
        }

        //location is not changed
        if (!StringUtils.equals(Beans.propertyManager().getOcpAgentHomePath(), hostAgent.getInstallHome())) {
            return false;
        }

        //mgragent port is not changed
        String runtimeManagerPort = getMgrAgentRuntimePort(hostAgent.getHostId());
        String mgragentPort = getManagerPort(hostAgent.getHostId());
        // When the runtime port is blank or lists several ports, it was already replaced by the
        // configured port, so this check passes.
        if (!StringUtils.equals(mgragentPort, runtimeManagerPort)) {
            return false;
        }

        //monagent port is not changed
        String runtimeMonitorPort = getMonAgentRuntimePort(hostAgent.getHostId());
        String monagentPort = getMonitorPort(hostAgent.getHostId());
        return StringUtils.equals(monagentPort, runtimeMonitorPort);
    }

    private static boolean agentVersionSupportsReinstall(HostAgent hostAgent) {
        String origAgentVersion = hostAgent.getVersion();
        // For example, an agent reporting 3.1.9 fails and 3.2.0 or later passes.
        OcpVersion ocp320 = OcpVersion.parse("3.2.0");
        return OcpVersion.parse(origAgentVersion).compareTo(ocp320) >= 0;
    }

}
