/*
 * Prepares a host agent for stopping: run checks that the agent may be stopped and then marks it
 * STOPPING, while rollback marks it AVAILABLE. Only the agent status is touched; the host status
 * is left as it is.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStopOcpAgentTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare stop OCP agent";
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
        log.info("[PrepareStopOcpAgentTask] begin");
        long hostId = ContextUtils.getHostId(context);

        HostAgentService hostAgentService = Beans.hostAgentService();
        // The check comes first, so an agent that fails it keeps its current status rather than
        // being marked STOPPING.
        hostAgentService.checkStatusForStopHostAgent(hostId);
        hostAgentService.updateStatus(hostId, HostAgentStatus.STOPPING);
        log.info("[PrepareStopOcpAgentTask] end");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("[PrepareStopOcpAgentTask] rollback begin");

        long hostId = ContextUtils.getHostId(context);

        HostAgentService hostAgentService = Beans.hostAgentService();
        // Rollback sets AVAILABLE without looking at the earlier status, so an agent that was in
        // some other state before run also ends up AVAILABLE.
        hostAgentService.updateStatus(hostId, HostAgentStatus.AVAILABLE);
        log.info("[PrepareStopOcpAgentTask] rollback end");
        return context;

    }
}
