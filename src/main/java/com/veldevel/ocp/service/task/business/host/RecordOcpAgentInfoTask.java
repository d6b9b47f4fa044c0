/*
 * Saves the agent record for a host after an agent reinstall, then updates the host's process and
 * exporter state to match it. run gathers inputs from the context and helpers: host id, install
 * version, manager and monitor ports, monitor CPU and memory quotas, and an optional package id.
 * It replaces the stored agent records for the host with one reinstall record. It then refreshes
 * process info, fixes process ports, stamps the install time, and takes the exporters offline
 * before registering them again. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.compute.param.SaveHostAgentRecordParam;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.service.task.util.MonagentResourceContextUtils;

import java.time.OffsetDateTime;

public class RecordOcpAgentInfoTask implements Subtask {
    @Override
    public String getName() {
        return "Record ocp agent info";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        AgentInstallationTaskService agentInstallationTaskService = Beans.agentInstallationTaskService();
        long hostId = ContextUtils.getHostId(ctx);
        String installVersion = ctx.get(ContextKey.OCP_AGENT_INSTALL_VERSION.getValue());
        String mgragentPort = HostAgentHelper.getManagerPort(hostId);
        String monagentPort = HostAgentHelper.getMonitorPort(hostId);

        String monagentCpuQuota = MonagentResourceContextUtils.getMonagentCpuQuota(ctx, hostId);
        String monagentMemoryQuota = MonagentResourceContextUtils.getMonagentMemoryQuota(ctx, hostId);
        // Null when the context has no package id, and passed into the record as is.
        Long softwarePackageId = ContextUtils.getContextLongValueDefaultNull(ctx, ContextKey.SOFTWARE_PACKAGE_ID);
        // Existing records are deleted before the save below, so the host keeps only what this
        // param writes. Swapping the two calls would delete the new rows.
        agentInstallationTaskService.deleteHostAgentRecords(hostId);
        SaveHostAgentRecordParam param = SaveHostAgentRecordParam.builder()
                .hostId(hostId)
                .version(installVersion)
                .isReinstall(true)
                .installHome(Beans.propertyManager().getOcpAgentHomePath())
                .mgrPort(mgragentPort)
                .monPort(monagentPort)
                .softwarePackageId(softwarePackageId)
                .monCpuQuota(monagentCpuQuota)
                .monMemoryQuota(monagentMemoryQuota)
                .build();

        agentInstallationTaskService.saveHostAgentResourceRecords(param);
        Beans.hostProcessService().refreshProcessesRunningInfoOnHost(hostId);
        Beans.hostProcessService().fixProcessPorts(hostId);
        Beans.hostAgentService().updateLastInstallTime(hostId, OffsetDateTime.now());
        // Exporters go offline first and are then registered again, after the ports were fixed
        // above.
        Beans.hostAgentService().offlineAllExporters(hostId);
        Beans.hostAgentService().registerAllExporters(hostId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
