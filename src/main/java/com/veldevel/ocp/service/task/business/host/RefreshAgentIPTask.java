/*
 * Pushes the agent IP config item to a host's agent, but only when the agent answers and the
 * version pair in the context calls for it. run probes the agent with a host time call and returns
 * unchanged if that throws. Otherwise isUpdateIPConfig compares the install and origin versions
 * against 4.3.4. When it returns true, run fetches the IP ConfigItem from the installation service
 * and applies it through the config manager. Rollback only logs.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshAgentIPTask implements Subtask {
    static final OcpVersion AGENT_VERSION_4_3_4 = OcpVersion.parse("4.3.4");

    @Override
    public String getName() {
        return "Refresh ocp agent IP config";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context ctx) {
        long hostId = ContextUtils.getHostId(ctx);
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        try {
            // This call serves only as a reachability probe. Any exception ends the task without
            // error and without touching the config.
            agentExecutor.getHostTime();
        } catch (Exception e) {
            log.warn("agent is not available, skip set ocp-agent ip config");
            return ctx;
        }
        if (isUpdateIPConfig(ctx)) {
            HostAgentConfigManager hostAgentConfigManager = Beans.hostAgentConfigManager();
            AgentInstallationTaskService agentInstallationTaskService = Beans.agentInstallationTaskService();
            ConfigItem ocpAgentIPConfigItem = agentInstallationTaskService.getOcpAgentIPConfigItem(hostId);
            hostAgentConfigManager.configAgent(agentExecutor, Collections.singletonList(ocpAgentIPConfigItem));
            log.info("set ocp-agent ip config item = {}", ocpAgentIPConfigItem);
        } else {
            log.info("skip set ocp-agent ip config");
        }

        return ctx;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    static boolean isUpdateIPConfig(Context ctx) {
        String agentInstallVersionStr = ctx.get(ContextKey.OCP_AGENT_INSTALL_VERSION.toString());
        String agentOriginVersionStr = ctx.get(ContextKey.OCP_AGENT_ORIGIN_VERSION.toString());
        // If either version is missing, no update is made.
        if (StringUtils.isEmpty(agentInstallVersionStr) || StringUtils.isEmpty(agentOriginVersionStr)) {
            return false;
        }
        OcpVersion installAgentVersion = OcpVersion.parse(agentInstallVersionStr);
        OcpVersion originAgentVersion = OcpVersion.parse(agentOriginVersionStr);
        // Skips only when the target is at least 4.3.4 while the current agent is older. For
        // example, install 4.3.4 with origin 4.2.0 gives false. Install 4.3.3 with any origin
        // gives true. Install 4.4.0 with origin 4.3.4 gives true.
        return installAgentVersion.compareTo(AGENT_VERSION_4_3_4) < 0 ||
                originAgentVersion.compareTo(AGENT_VERSION_4_3_4) >= 0;
    }
}
