/*
 * Takes the agent modules on one host offline for a set of service types, and restores them on
 * rollback. The host id and an optional service type come from the task context. When no type is
 * given, every type listed for the host is used. run first offlines the exporter for each type and
 * then, only if the host agent reports as alive, deactivates the module matching each type;
 * rollback reverses this by activating modules first and registering exporters last. Hosts listed
 * under SKIP_OPERATION_HOST_IDS are left untouched by both methods.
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
public class InactiveAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Inactive agent modules";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
        // nothing to do
    }

    @Override
    public Context run(Context c) {
        log.info("inactive agent modules begin");
        long hostId = ContextUtils.getHostId(c);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(c, ContextKey.SKIP_OPERATION_HOST_IDS);
        // A skipped host returns the context unchanged, and rollback makes the same check, so it
        // does nothing for that host either.
        if (skipOperationHostIds.contains(hostId)) {
            log.info("inactive agent modules skipped, skip host operation");
            return c;
        }
        List<HostServiceType> serviceTypeList = getServiceTypeList(c, hostId);
        HostAgentService hostAgentService = Beans.hostAgentService();
        // Exporters go offline for every type even when the agent is down, because this loop sits
        // outside the liveness check.
        for (HostServiceType serviceType : serviceTypeList) {
            hostAgentService.offlineExporter(hostId, serviceType);
        }
        if (hostAgentService.checkAgentAlive(hostId)) {
            for (HostServiceType serviceType : serviceTypeList) {
                HostAgentProcessStartMode startMode = getStartMode(serviceType);
                // A null start mode means getStartMode met a type it does not map and has already
                // logged it; that type keeps its module, but its exporter was still offlined
                // above.
                if (startMode != null) {
                    hostAgentService.inactiveAgentModule(hostId, startMode);
                }
            }
        } else {
            log.info("host agent status is not available, do nothing. hostId: {}", hostId);
        }
        log.info("inactive agent modules end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("inactive agent modules rollback begin");
        long hostId = ContextUtils.getHostId(c);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(c, ContextKey.SKIP_OPERATION_HOST_IDS);
        if (skipOperationHostIds.contains(hostId)) {
            log.info("inactive agent modules rollback skipped, skip host operation");
            return c;
        }
        List<HostServiceType> serviceTypeList = getServiceTypeList(c, hostId);
        HostAgentService hostAgentService = Beans.hostAgentService();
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
        // Exporters are registered whether or not the agent was alive, mirroring run, where they
        // were offlined without any liveness check.
        for (HostServiceType serviceType : serviceTypeList) {
            hostAgentService.registerExporter(hostId, serviceType);
        }
        log.info("inactive agent modules rollback end");
        return c;
    }

    /**
     * Maps a service type to the agent module start mode to toggle. Four types have a mode; any
     * other type returns null after a warning, and both callers skip null.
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
                break;
        }
        return startMode;
    }

    private List<HostServiceType> getServiceTypeList(Context context, long hostId) {
        // A null value here means the caller wants every service on the host handled.
        String serviceTypeStr = ContextUtils.getContextValue(context, ContextKey.SERVICE_TYPE);
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        if (serviceTypeStr == null) {
            log.info("service type is not provided in context, fetch service type from host. hostId: {}", hostId);
            return hostServiceManager.listServiceType(hostId);
        }
        // valueOf needs the exact enum constant name, so any other spelling throws
        // IllegalArgumentException and fails the subtask.
        HostServiceType serviceType = HostServiceType.valueOf(serviceTypeStr);
        return Collections.singletonList(serviceType);
    }
}
