/*
 * Puts a host into the agent-reinstall state, and on rollback returns the host and its agent to
 * usable states. run first sets the host to AGENT_REINSTALLING and then lets the agent service
 * check and update the agent for the reinstall.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareReinstallOcpAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare reinstalling OCP agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        log.info("[PrepareReinstallOcpAgentTask] begin");
        // HOST_ID is read as a single long; no host id list is consulted.
        long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        Beans.hostDaoManager().updateStatus(hostId, HostStatus.AGENT_REINSTALLING);
        Beans.hostAgentService().checkAndUpdateStatusForReinstallHostAgent(hostId);
        log.info("[PrepareReinstallOcpAgentTask] end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("[PrepareReinstallOcpAgentTask] rollback begin");
        long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        HostAgentService hostAgentService = Beans.hostAgentService();
        // The agent status is reset only when an agent record exists for the host.
        if (hostAgentService.findHostAgentByHostId(hostId).isPresent()) {
            hostAgentService.updateStatus(hostId, HostAgentStatus.AVAILABLE);
        }
        // The host goes back to AVAILABLE by default. If any service runs on it, the host is set
        // to ONLINE instead.
        HostStatus hostStatusToUpdate = HostStatus.AVAILABLE;
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        if (hostServiceManager.isAnyServiceOnHost(hostId)) {
            hostStatusToUpdate = HostStatus.ONLINE;
        }
        Beans.hostDaoManager().updateStatus(hostId, hostStatusToUpdate);
        log.info("[PrepareReinstallOcpAgentTask] rollback end");
        return c;
    }
}
