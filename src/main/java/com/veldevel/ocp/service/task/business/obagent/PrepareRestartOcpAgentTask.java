/*
 * Prepares a host for an agent restart by marking the host AGENT_RESTARTING, checking that the
 * agent may be restarted, and marking the agent RESTARTING. Rollback sets the agent back to
 * AVAILABLE and picks the host status by whether any service is still on the host.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartOcpAgentTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare restart OCP agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {
        // empty
    }

    @Override
    public Context run(Context context) {
        log.info("[PrepareRestartOcpAgentTask] begin");
        long hostId = ContextUtils.getHostId(context);

        // The host status is written before the check below, so if the check throws, the host
        // stays AGENT_RESTARTING until rollback resets it.
        Beans.hostDaoManager().updateStatus(hostId, HostStatus.AGENT_RESTARTING);

        HostAgentService hostAgentService = Beans.hostAgentService();
        // Runs before the agent status change, so an agent that fails the check is never marked
        // RESTARTING.
        hostAgentService.checkStatusForRestartHostAgent(hostId);
        hostAgentService.updateStatus(hostId, HostAgentStatus.RESTARTING);
        log.info("[PrepareRestartOcpAgentTask] end");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("[PrepareRestartOcpAgentTask] rollback begin");

        long hostId = ContextUtils.getHostId(context);

        HostAgentService hostAgentService = Beans.hostAgentService();
        hostAgentService.updateStatus(hostId, HostAgentStatus.AVAILABLE);

        HostStatus hostStatusToUpdate = HostStatus.AVAILABLE;

        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        // A host with at least one service goes to ONLINE; a host with none returns to AVAILABLE.
        if (hostServiceManager.isAnyServiceOnHost(hostId)) {
            hostStatusToUpdate = HostStatus.ONLINE;
        }

        Beans.hostDaoManager().updateStatus(hostId, hostStatusToUpdate);
        log.info("[PrepareRestartOcpAgentTask] rollback end");
        return context;
    }
}
