/*
 * Stops every agent process on one host, and on rollback starts them all again. Both methods take
 * the host id from the task context and look up the process service from the bean container on
 * each call.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StopAllOcpAgentProcessesTask implements Subtask {
    @Override
    public String getName() {
        return "Stop all OCP agent processes";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {
        // empty
    }

    @Override
    public Context run(Context context) {
        log.info("[StopAllOcpAgentProcessesTask] begin");
        HostAgentProcessService hostAgentProcessService = BeanUtils.getBean(HostAgentProcessService.class);
        long hostId = ContextUtils.getHostId(context);
        // Any exception from the stop call propagates and fails the subtask.
        hostAgentProcessService.stopAllAgentProcesses(hostId);
        log.info("[StopAllOcpAgentProcessesTask] end");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("[StopAllOcpAgentProcessesTask] rollback begin");
        HostAgentProcessService hostAgentProcessService = BeanUtils.getBean(HostAgentProcessService.class);
        long hostId = ContextUtils.getHostId(context);
        // Rollback reverses run by calling the start counterpart with the same host id from the
        // context.
        hostAgentProcessService.startAllAgentProcesses(hostId);
        log.info("[StopAllOcpAgentProcessesTask] rollback end");
        return context;
    }
}
