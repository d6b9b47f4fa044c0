/*
 * Starts every agent process on one host, and on rollback stops every agent process on that host.
 * The host id comes from the task context and the process service bean is looked up at call time.
 * Both run and rollback read the id the same way, so they act on the same host.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StartAllOcpAgentProcessesTask implements Subtask {
    @Override
    public String getName() {
        return "Start all OCP agent processes";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        log.info("[StartAllOcpAgentProcessesTask] begin");
        HostAgentProcessService hostAgentProcessService = BeanUtils.getBean(HostAgentProcessService.class);
        long hostId = ContextUtils.getHostId(context);
        // The host id must already be in the context, because nothing here supplies it.
        hostAgentProcessService.startAllAgentProcesses(hostId);
        log.info("[StartAllOcpAgentProcessesTask] end");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("[StartAllOcpAgentProcessesTask] rollback begin");
        HostAgentProcessService hostAgentProcessService = BeanUtils.getBean(HostAgentProcessService.class);
        long hostId = ContextUtils.getHostId(context);
        // Rollback stops all agent processes on the host, not only those this run started.
        hostAgentProcessService.stopAllAgentProcesses(hostId);
        log.info("[StartAllOcpAgentProcessesTask] rollback end");
        return context;
    }
}
