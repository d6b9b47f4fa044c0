/*
 * Takes the OB_CLUSTER and OB_PROXY agent modules on one host offline, and brings them back on
 * rollback, without reading a service type from the context. For each of the two types, run
 * offlines the exporter and then deactivates the module; rollback activates the module and then
 * registers the exporter. Each type is handled inside its own try block, so a failure on the
 * cluster type is logged and the proxy type is still processed. Hosts in SKIP_OPERATION_HOST_IDS
 * are skipped by both methods.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InactiveAllAgentModuleTask implements Subtask {

    @Override
    public String getName() {
        return "Inactive all agent modules";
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
        log.info("inactive all agent modules begin");
        long hostId = ContextUtils.getHostId(c);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(c, ContextKey.SKIP_OPERATION_HOST_IDS);
        if (skipOperationHostIds.contains(hostId)) {
            log.info("inactive agent modules skipped, skip host operation");
            return c;
        }
        // Unlike the single-type task, no agent liveness check is made here, so both calls are
        // attempted whatever state the agent is in.
        inactiveAgentModule(hostId, HostServiceType.OB_CLUSTER, HostAgentProcessStartMode.OB_DEPLOYED);
        inactiveAgentModule(hostId, HostServiceType.OB_PROXY, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);
        log.info("inactive agent modules end");
        return c;
    }

    /**
     * Both calls share one try block, so an exception from offlineExporter also skips
     * inactiveAgentModule for that type. The exception is logged with its message only and never
     * reaches the caller.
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
     * Called only from rollback. The module is activated before its exporter is registered, the
     * reverse of the offline order in run.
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
        log.info("inactive all agent modules rollback begin");
        long hostId = ContextUtils.getHostId(c);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(c, ContextKey.SKIP_OPERATION_HOST_IDS);
        if (skipOperationHostIds.contains(hostId)) {
            log.info("inactive agent modules rollback skipped, skip host operation");
            return c;
        }
        activeAgentModule(hostId, HostServiceType.OB_CLUSTER, HostAgentProcessStartMode.OB_DEPLOYED);
        activeAgentModule(hostId, HostServiceType.OB_PROXY, HostAgentProcessStartMode.OB_PROXY_DEPLOYED);
        log.info("inactive agent modules rollback end");
        return c;
    }
}
