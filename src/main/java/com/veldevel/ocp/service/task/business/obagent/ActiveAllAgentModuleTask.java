/*
 * Activates agent modules and registers exporters for two fixed service types on one host,
 * OB_CLUSTER then OB_PROXY, whatever the context's service type or the agent's liveness. Each type
 * is handled inside its own try/catch, so a failure for one is logged and the other still runs.
 * Neither run nor rollback propagates these failures, so the task completes even if both types
 * fail. Rollback takes exporters offline and deactivates modules for the same two types in the
 * same order.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * 激活所有监控组件，注册监控采集模块
 */
@Slf4j
public class ActiveAllAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Active all agent modules";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("[ActiveAllAgentModuleTask] begin");

        long hostId = ContextUtils.getHostIdFromAllHostIds(c);

        activeAgentModule(hostId, HostServiceType.OB_CLUSTER, HostAgentProcessStartMode.OB_DEPLOYED);
        activeAgentModule(hostId, HostServiceType.OB_PROXY, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);

        log.info("[ActiveAgentModuleTask] active monitor modules success");
        return c;
    }

    /**
     * Offline happens before deactivation. If offlineExporter throws, inactiveAgentModule is
     * skipped for that type. Only the exception message is logged, without a stack trace.
     */
    private void inactiveAgentModule(long hostId, HostServiceType serviceType, HostAgentProcessStartMode mode) {
        try {
            HostAgentService hostAgentService = Beans.hostAgentService();
            hostAgentService.offlineExporter(hostId, serviceType);
            hostAgentService.inactiveAgentModule(hostId, mode);
            log.info("inactive agent modules {} end", serviceType.getValue());
        } catch (Exception e) {
            log.error("inactive agent modules {} error, msg={}", serviceType.getValue(), e.getMessage());
        }
    }

    /**
     * Activation comes before registration, so an exception from activeAgentModule also skips
     * registerExporter for that type. The caught error is logged and swallowed.
     */
    private void activeAgentModule(long hostId, HostServiceType serviceType, HostAgentProcessStartMode mode) {
        try {
            HostAgentService hostAgentService = Beans.hostAgentService();
            hostAgentService.activeAgentModule(hostId, mode);
            hostAgentService.registerExporter(hostId, serviceType);
            log.info("active agent modules {} end", serviceType.getValue());
        } catch (Exception e) {
            log.error("active agent modules {} error, msg={}", serviceType.getValue(), e.getMessage());
        }
    }

    @Override
    public Context rollback(Context c) {
        log.info("[ActiveAgentModuleTask] rollback begin");

        long hostId = ContextUtils.getHostIdFromAllHostIds(c);

        inactiveAgentModule(hostId, HostServiceType.OB_CLUSTER, HostAgentProcessStartMode.OB_DEPLOYED);
        inactiveAgentModule(hostId, HostServiceType.OB_PROXY, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);

        log.info("[ActiveAgentModuleTask] rollback end");
        return c;
    }
}
