/*
 * Finishes an agent reinstall. It marks the host agent available, then sets the host's own status
 * depending on whether the host record lists any services. Both updates are written directly,
 * through the agent service and the host DAO, and rollback leaves them in place.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class FinishReinstallOcpAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Finish reinstalling OCP agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("[FinishReinstallOcpAgentTask] begin");
        long hostId = ContextUtils.getContextLongValue(c, ContextKey.HOST_ID);

        // update host agent status to available
        HostAgentService hostAgentService = Beans.hostAgentService();
        // The agent status is updated before the host row is read, so the host status is set only
        // after the agent is marked available.
        hostAgentService.updateStatus(hostId, HostAgentStatus.AVAILABLE);

        // update host status
        HostDaoManager hostDaoManager = Beans.hostDaoManager();
        HostEntity host = hostDaoManager.findHostEntity(hostId);

        // A host whose services value is non-empty goes back to ONLINE, and a null or empty value
        // gives AVAILABLE. For example, a host running one service ends ONLINE, while a host with
        // no services ends AVAILABLE.
        if (ObjectUtils.isNotEmpty(host.getServices())) {
            hostDaoManager.updateStatus(hostId, HostStatus.ONLINE);
        } else {
            hostDaoManager.updateStatus(hostId, HostStatus.AVAILABLE);
        }

        log.info("[FinishReinstallOcpAgentTask] end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("[FinishReinstallOcpAgentTask] rollback do nothing");
        return c;
    }

}
