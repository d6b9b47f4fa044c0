/*
 * Removes the OCS agent entry for one server from its cluster, identified by the server's IP
 * address. The cluster id and server id come from the context, and the server row is read through
 * the cluster DAO to obtain that IP. Rollback only logs, so a removed entry is not restored.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.obshell.ObShellManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteOcsAgentServerTask implements Subtask {

    @Override
    public String getName() {
        return "Delete ocs agent server by IP";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Long serverId = ContextUtils.getServerId(ctx);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        ObShellManager obShellManager = BeanUtils.getBean(ObShellManager.class);
        // The call takes the cluster id and the server's IP; the server id itself is used only to
        // look up that IP.
        obShellManager.deleteOcsAgentServerByIp(clusterId, serverEntity.getIp());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
