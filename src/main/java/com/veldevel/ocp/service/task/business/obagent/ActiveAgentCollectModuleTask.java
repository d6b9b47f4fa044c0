/*
 * Switches on the agent's monitor-target (collect module) configuration for one host and service,
 * using the service name, service type and host id carried in the task context. On rollback it
 * restores the configuration for the OBLB_SERVER target type only. Both directions look up
 * AgentMonitorTargetService from the bean container at call time and hand back the same context
 * unchanged.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.constant.compute.HostMonitorTargetType;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.monitor.AgentMonitorTargetService;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActiveAgentCollectModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Active agent collect modules";
    }

    @Override
    public int getDefaultTimeout() {
        return 180;
    }

    /**
     * Empty, so a running refresh cannot be interrupted through this task.
     */
    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        AgentMonitorTargetService service = BeanUtils.getBean(AgentMonitorTargetService.class);
        log.info("[ActiveAgentCollectModuleTask] begin");

        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        long hostId = ContextUtils.getHostId(c);

        // HostServiceType.valueOf needs the exact enum constant name, so a missing SERVICE_TYPE
        // throws NullPointerException and an unknown one throws IllegalArgumentException, both
        // before the service is called.
        service.refreshMonitorTargetConfig(hostId, HostServiceType.valueOf(serviceType), serviceName);

        log.info("[ActiveAgentCollectModuleTask] active monitor modules success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        AgentMonitorTargetService service = BeanUtils.getBean(AgentMonitorTargetService.class);
        log.info("[ActiveAgentCollectModuleTask] rollback begin");

        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        long hostId = ContextUtils.getHostId(c);

        // Rollback ignores SERVICE_NAME and passes a one-element target list, so only OBLB_SERVER
        // targets are restored for this host and service type.
        service.restoreMonitorTargetConfig(hostId, HostServiceType.valueOf(serviceType), Arrays.asList(
            HostMonitorTargetType.OBLB_SERVER));

        log.info("[ActiveAgentCollectModuleTask] rollback end");
        return c;
    }
}
