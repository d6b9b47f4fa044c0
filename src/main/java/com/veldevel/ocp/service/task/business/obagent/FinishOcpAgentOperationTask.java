/*
 * Closes an agent operation on a host by marking the host agent AVAILABLE. The host's own status
 * then depends on its recorded services: ONLINE when it has any, AVAILABLE otherwise. Both updates
 * read only the host id from the context, and rollback leaves both statuses as they are.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class FinishOcpAgentOperationTask implements Subtask {

    @Override
    public String getName() {
        return "Finish OCP agent operation";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        log.info("[FinishOcpAgentOperationTask] begin");
        long hostId = ContextUtils.getHostId(context);
        // The agent status is set before the host entity is read, so it becomes AVAILABLE whatever
        // the host's services turn out to be.
        Beans.hostAgentService().updateStatus(hostId, HostAgentStatus.AVAILABLE);
        HostDaoManager hostDaoManager = Beans.hostDaoManager();
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        //检查主机的service信息，如果非空就将主机状态置为online，否则置为available
        if (ObjectUtils.isNotEmpty(host.getServices())) {
            // ObjectUtils.isNotEmpty is false for null and for an empty string, collection, map or
            // array, so a host whose services field is null or empty lands on AVAILABLE.
            hostDaoManager.updateStatus(hostId, HostStatus.ONLINE);
        } else {
            hostDaoManager.updateStatus(hostId, HostStatus.AVAILABLE);
        }
        log.info("[FinishOcpAgentOperationTask] end");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("[FinishOcpAgentOperationTask] rollback do nothing");
        return context;
    }
}
