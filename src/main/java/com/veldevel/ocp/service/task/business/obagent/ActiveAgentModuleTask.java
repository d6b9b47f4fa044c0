/*
 * Activates agent process modules and registers exporters on one host for the service types it
 * resolves. These are either the single type named in the context or, when none is named, every
 * type the host reports. Run checks agent liveness once and only then activates a start mode per
 * type, but registers exporters for every type regardless. Rollback mirrors run in reverse order:
 * it takes exporters offline first, then deactivates modules if the agent is alive. Types without
 * a mapped start mode skip activation and deactivation but still have their exporters registered
 * or taken offline.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ActiveAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Active agent modules";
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
        log.info("[ActiveAgentModuleTask] begin");

        long hostId = ContextUtils.getHostIdFromAllHostIds(c);
        HostAgentService hostAgentService = Beans.hostAgentService();

        List<HostServiceType> serviceTypeList = getServiceTypeList(c, hostId);
        // Liveness is checked once before the loop, not per service type.
        if (hostAgentService.checkAgentAlive(hostId)) {
            for (HostServiceType serviceType : serviceTypeList) {
                HostAgentProcessStartMode startMode = getStartMode(serviceType);
                if (startMode != null) {
                    hostAgentService.activeAgentModule(hostId, startMode);
                }
            }
        } else {
            log.info("host agent status is not available, do nothing");
        }
        // Outside the liveness branch, so exporters are registered even when the agent was not
        // reachable and no module was activated.
        for (HostServiceType serviceType : serviceTypeList) {
            hostAgentService.registerExporter(hostId, serviceType);
        }
        log.info("[ActiveAgentModuleTask] active monitor modules success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("[ActiveAgentModuleTask] rollback begin");

        long hostId = ContextUtils.getHostIdFromAllHostIds(c);
        HostAgentService hostAgentService = Beans.hostAgentService();

        List<HostServiceType> serviceTypeList = getServiceTypeList(c, hostId);
        // Exporters are taken offline before modules are deactivated, the reverse of the order run
        // uses.
        for (HostServiceType serviceType : serviceTypeList) {
            hostAgentService.offlineExporter(hostId, serviceType);
        }
        if (hostAgentService.checkAgentAlive(hostId)) {
            for (HostServiceType serviceType : serviceTypeList) {
                HostAgentProcessStartMode startMode = getStartMode(serviceType);
                if (startMode != null) {
                    hostAgentService.inactiveAgentModule(hostId, startMode);
                }
            }
        } else {
            log.info("host agent status is not available, do nothing. hostId: {}", hostId);
        }
        log.info("[ActiveAgentModuleTask] rollback end");
        return c;
    }

    /**
     * Maps a service type to the agent start mode that deploys its module, for example OB_PROXY to
     * OB_PROXY_DEPLOYED. Any type other than the four listed logs a warning and yields null, which
     * both callers treat as "skip module activation for this type".
     */
    private HostAgentProcessStartMode getStartMode(HostServiceType serviceType) {
        HostAgentProcessStartMode startMode = null;
        switch (serviceType) {
            case OB_CLUSTER:
                startMode = HostAgentProcessStartMode.OB_DEPLOYED;
                break;
            case OB_PROXY:
                startMode = HostAgentProcessStartMode.OB_PROXY_DEPLOYED;
                break;
            case BINLOG_SERVICE:
                startMode = HostAgentProcessStartMode.BINLOG_SERVICE_DEPLOYED;
                break;
            case LOG_SERVICE:
                startMode = HostAgentProcessStartMode.LOG_SERVICE_DEPLOYED;
                break;
            default:
                log.warn("failed to get start mode, unsupported service type: {}", serviceType);
        }
        return startMode;
    }

    /**
     * Only a null SERVICE_TYPE falls back to the host's own service list. An empty or unknown
     * string goes to valueOf and throws IllegalArgumentException. A named type always yields a
     * one-element list.
     */
    private List<HostServiceType> getServiceTypeList(Context context, long hostId) {
        String serviceTypeStr = ContextUtils.getContextValue(context, ContextKey.SERVICE_TYPE);
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        if (serviceTypeStr == null) {
            log.info("service type is not provided in context, fetch service type from host. hostId: {}", hostId);
            return hostServiceManager.listServiceType(hostId);
        }
        HostServiceType serviceType = HostServiceType.valueOf(serviceTypeStr);
        return Collections.singletonList(serviceType);
    }
}
