/*
 * Subtask that refreshes the agent configuration of one host through the host agent config manager
 * and returns the context untouched.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshAgentConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Refresh ocp agent config";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        // Gets the host id through getHostIdFromAllHostIds, not getHostId as the other host tasks
        // here do.
        long hostId = ContextUtils.getHostIdFromAllHostIds(c);
        Beans.hostAgentConfigManager().refreshAgentConfig(hostId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
