/*
 * Puts a host into the agent-reinstall state for the SSH reinstall path. run takes the same two
 * steps as PrepareReinstallOcpAgentTask: it sets the host to AGENT_REINSTALLING, then runs the
 * agent service's reinstall check. rollback here only logs, and prohibitRollback returns true.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareUseSshReinstallOcpAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare reinstalling OCP agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        log.info("[PrepareUseSshReinstallOcpAgentTask] begin");
        long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);
        Beans.hostDaoManager().updateStatus(hostId, HostStatus.AGENT_REINSTALLING);
        Beans.hostAgentService().checkAndUpdateStatusForReinstallHostAgent(hostId);
        log.info("[PrepareUseSshReinstallOcpAgentTask] end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Nothing here resets the host status, so after a failure the host stays
        // AGENT_REINSTALLING unless another step changes it.
        log.info("do nothing");
        return c;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
