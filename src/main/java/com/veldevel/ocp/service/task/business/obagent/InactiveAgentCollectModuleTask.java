/*
 * Restores the agent monitor-target configuration on one host for the service type and the target
 * types listed in the context. Rollback re-applies it through refreshMonitorTargetConfig keyed by
 * the service name. This is the reverse pairing of the collect-module activation task, which
 * refreshes on run and restores on rollback.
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

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InactiveAgentCollectModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Inactive agent collect modules";
    }

    @Override
    public int getDefaultTimeout() {
        return 180;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("inactive agent collect modules begin");
        AgentMonitorTargetService service = BeanUtils.getBean(AgentMonitorTargetService.class);

        long hostId = ContextUtils.getHostId(c);
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        List<String> monitorTargetStrList = ContextUtils.getContextList(c, ContextKey.OCPAGENT_MONITOR_TARGET_TYPE);
        // Each string must be an exact HostMonitorTargetType constant name. One unknown entry
        // throws IllegalArgumentException and stops the task before any restore call. An empty
        // list passes an empty target list through.
        List<HostMonitorTargetType> hostMonitorTargetTypes = monitorTargetStrList.stream()
            .map(type -> HostMonitorTargetType.valueOf(type))
            .collect(Collectors.toList());
        // A missing SERVICE_TYPE makes valueOf throw NullPointerException here, after the target
        // list has already been converted.
        service.restoreMonitorTargetConfig(hostId, HostServiceType.valueOf(serviceType), hostMonitorTargetTypes);
        log.info("inactive agent collect modules end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("inactive agent collect modules rollback begin");
        AgentMonitorTargetService service = BeanUtils.getBean(AgentMonitorTargetService.class);

        long hostId = ContextUtils.getHostId(c);
        // Run never reads SERVICE_NAME, so the context must still carry it for rollback to refresh
        // the right service's targets.
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        service.refreshMonitorTargetConfig(hostId, HostServiceType.valueOf(serviceType), serviceName);
        log.info("inactive agent collect modules rollback end");
        return c;
    }
}
