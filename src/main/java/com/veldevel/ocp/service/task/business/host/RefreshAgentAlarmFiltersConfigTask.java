/*
 * Subtask that has the host agent service refresh the alarm filter configuration for the single
 * host id in the context. Its rollback has nothing to undo and returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshAgentAlarmFiltersConfigTask implements Subtask {
    @Override
    public String getName() {
        return "Refresh all agent config";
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
        long hostId = ContextUtils.getHostId(c);
        Beans.hostAgentService().refreshHostAgentAlarmFiltersConfig(hostId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
