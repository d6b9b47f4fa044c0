/*
 * Task step that has the agent configuration service push pending config changes to the host whose
 * id is in the context. Rollback returns the context unchanged, so a pushed change is not undone.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.agent.AgentConfigChangeService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeAgentModuleConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Change agent module config";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context c) {
        // getHostId returns a primitive long, so the context must hold a host id.
        long hostId = ContextUtils.getHostId(c);
        log.info("ChangeAgentModuleConfigTask for host {}", hostId);
        AgentConfigChangeService agentConfigChangeService = BeanUtils.getBean(AgentConfigChangeService.class);
        agentConfigChangeService.pushConfigChange(hostId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }

}
