/*
 * Clears a host's agent registration after an uninstall and can restore it on rollback. run takes
 * every exporter of the host offline and then deletes the host's agent records. rollback rebuilds
 * those records only when the context holds an origin agent version that starts with the current
 * OCP version. It uses the original install home and ports saved in the context, then refreshes
 * process info, fixes ports and registers the exporters again. Otherwise rollback only logs.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.HostAgentHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateUninstallAgentInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update uninstall agent info";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        log.info("[UpdateUninstallAgentInfoTask] started");
        Long hostId = ContextUtils.getHostId(c);
        HostAgentService hostAgentService = Beans.hostAgentService();
        // Exporters go offline before the records are deleted; rollback reverses this by saving
        // the records again first and registering exporters last.
        hostAgentService.offlineAllExporters(hostId);

        AgentInstallationTaskService agentInstallationTaskService = Beans.agentInstallationTaskService();
        agentInstallationTaskService.deleteHostAgentRecords(hostId);
        log.info("[UpdateUninstallAgentInfoTask] completed");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("[UpdateUninstallAgentInfoTask] rollback started");
        Long hostId = ContextUtils.getHostId(c);
        AgentInstallationTaskService agentInstallationTaskService = Beans.agentInstallationTaskService();
        String rollbackVersion = c.get(ContextKey.OCP_AGENT_ORIGIN_VERSION.getValue());
        HostAgentService hostAgentService = Beans.hostAgentService();
        String agentVersion = Beans.propertyManager().getOcpVersion();
        // A missing origin version gives null and skips restoring. Example: with OCP version
        // 4.3.0, origin 4.3.0-1 is restored while 4.2.1 is not.
        if (null != rollbackVersion && rollbackVersion.startsWith(agentVersion)) {
            String originInstallHome = c.get(ContextKey.OCP_AGENT_INSTALL_HOME_ORIGIN);
            // get host-specific ports first, fall back to global ports
            String originMgragentPort = c.get(
                ContextKey.OCP_MANAGER_AGENT_HTTP_PORT_ORIGIN.getValue() + "_" + hostId);
            String originMonagentPort = c.get(
                ContextKey.OCP_MONITOR_AGENT_HTTP_PORT_ORIGIN.getValue() + "_" + hostId);

            // if host-specific params are not set, use global params unless the task runs in parallel
            if (originMgragentPort == null || originMonagentPort == null) {
                // Returning here leaves this host's agent records deleted and its exporters
                // offline, since nothing below runs.
                if (c.isParallel()) {
                    log.warn("[UpdateUninstallAgentInfoTask] rollback skipped: "
                        + "cannot get host-specific ports for parallel task");
                    return c;
                }
                // Each port falls back on its own, so a host-specific manager port can be paired
                // with a global monitor port; a port absent under both keys stays null.
                if (originMgragentPort == null) {
                    originMgragentPort = c.get(ContextKey.OCP_MANAGER_AGENT_HTTP_PORT_ORIGIN);
                }
                if (originMonagentPort == null) {
                    originMonagentPort = c.get(ContextKey.OCP_MONITOR_AGENT_HTTP_PORT_ORIGIN);
                }
            }

            originMgragentPort = HostAgentHelper.getManagerPort(hostId, originMgragentPort);
            originMonagentPort = HostAgentHelper.getMonitorPort(hostId, originMonagentPort);
            Long softwarePackageId = null;
            HostAgent hostAgent = hostAgentService.getHostAgentByHostId(hostId);
            // Only a positive package id is kept; zero or a negative id is saved as null.
            if (hostAgent != null && hostAgent.getSoftwarePackageId() > 0) {
                softwarePackageId = hostAgent.getSoftwarePackageId();
            }
            // The records are saved with the origin version, not the current one.
            agentInstallationTaskService.saveHostAgentRecords(hostId, rollbackVersion, false,
                originInstallHome, originMgragentPort, originMonagentPort, softwarePackageId);
            // Process info is refreshed and ports fixed before exporters are registered, all after
            // the agent records exist again.
            Beans.hostProcessService().refreshProcessesRunningInfoOnHost(hostId);
            Beans.hostProcessService().fixProcessPorts(hostId);
            hostAgentService.registerAllExporters(hostId);
        } else {
            log.info("[UpdateUninstallAgentInfoTask] rollback do nothing");
        }
        log.info("[UpdateUninstallAgentInfoTask] rollback end");
        return c;
    }
}
