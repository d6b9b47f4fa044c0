/*
 * A host-scoped subtask that takes the host id from the context and makes both calls on the host
 * agent process service. Rollback and cancel do nothing, so a restart cannot be undone or
 * interrupted here.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Restarts the agent on the host whose id is in the context: every agent process is stopped, then
 * started again.
 */
@Slf4j
public class RestartOcpAgentTask implements Subtask {
    @Override
    public String getName() {
        return "Restart OCP agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        long hostId = ContextUtils.getHostId(context);
        log.info("[RestartOcpAgentTask] restart agent of host {}", hostId);
        HostAgentProcessService hostAgentProcessService = Beans.hostAgentProcessService();
        // Stop comes first; if it throws, start is never called and the agents stay as the stop
        // call left them.
        hostAgentProcessService.stopAllAgentProcesses(hostId);
        hostAgentProcessService.startAllAgentProcesses(hostId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }
}
