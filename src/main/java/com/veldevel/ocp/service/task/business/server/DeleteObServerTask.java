/*
 * Removes a server from the live cluster by command, using deleteObServer inherited from
 * ObServerTaskHandler. run needs both the cluster id and the server id in the context, loads the
 * stored server entity to learn its zone name, ip and port, and passes them on. The metadata
 * record itself stays in place, and rollback only logs.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class DeleteObServerTask extends ObServerTaskHandler implements Subtask {

    @Override
    public String getName() {
        return "Delete observer";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(clusterIdStr, "clusterId is null");
        Validate.notNull(serverIdStr, "serverId is null");
        Long clusterId = Long.valueOf(clusterIdStr);
        Long serverId = Long.valueOf(serverIdStr);

        log.info("begin to delete server by ob cmd, clusterId={}, serverId={}", clusterId, serverId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The entity's zone, ip and port are read below without null checks, so this lookup has to
        // return a server for the step to proceed.
        ObServerEntity server = clusterDaoManager.nullSafeGetServer(serverId);

        // The inherited deleteObServer skips the command when the cluster no longer lists the
        // server and ignores two "does not exist" error codes, so rerunning this step after a
        // success does not fail.
        deleteObServer(clusterId, server.getZone().getName(), server.getIp(), server.getPort());
        log.info("delete server finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }

}
