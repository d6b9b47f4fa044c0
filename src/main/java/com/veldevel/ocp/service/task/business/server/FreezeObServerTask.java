/*
 * Asks the cluster to freeze a single server. run resolves the server from the context id, builds
 * a user operator for that server's cluster and issues freezeObServer with the server's ip and
 * port. Any Throwable from the operator steps is logged as a warning and swallowed, so the task
 * still returns the context as a success; rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FreezeObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Freeze observer";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        // ContextUtils reads the id from SERVER_ID or SERVER_IDS as a Long.
        Long serverId = ContextUtils.getLongValue(ctx, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        // This lookup sits outside the try block, so a failure to find the server propagates and
        // fails the task, unlike a failed freeze.
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(serverId);
        try {
            log.info("Begin to freeze observer {}", server.getAddress());
            ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(server.getCluster().getId());
            // read from the cluster once before writing to it
            obOperator.cluster().listZones();
            obOperator.compaction().freezeObServer(server.getIp(), server.getPort());
            log.info("Success to freeze observer {},", server.getAddress());
        } catch (Throwable th) {
            log.warn("Failed to freeze server:{}", server.getAddress(), th);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
