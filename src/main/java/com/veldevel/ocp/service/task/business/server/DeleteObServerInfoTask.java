/*
 * Removes one server's record from the cluster metadata through ClusterDaoManager.deleteServer and
 * leaves any running process alone. The server id comes from the context, and rollback only logs,
 * so a deleted record is not restored.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class DeleteObServerInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete observer meta info";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        // The id may come from SERVER_ID or SERVER_IDS; Long.valueOf below throws
        // NumberFormatException unless the text is a single decimal number, so a missing id fails
        // here before any database call.
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr, "serverId is null");
        Long serverId = Long.valueOf(serverIdStr);

        log.info("begin to delete server meta info, serverId={}", serverId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        clusterDaoManager.deleteServer(serverId);
        log.info("delete server meta info finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }

}
