/*
 * Removes a cluster's logservice binding, first putting the bound logservice cluster id into the
 * context for later subtasks. A cluster without a binding is left alone, and no id is put.
 * Rollback is prohibited and does nothing, so the cleared binding is not restored.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnbindLogserviceTask implements Subtask {
    @Override
    public String getName() {
        return "Unbind logservice cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        Long logServiceClusterId = cluster.getLogServiceClusterId();
        // Without a binding the task succeeds as a no-op, and subtasks reading
        // LOG_SERVICE_CLUSTER_ID find no value set here.
        if (logServiceClusterId == null) {
            log.info("Cluster {} has no logservice binding, skip unbind", clusterId);
            return ctx;
        }
        // save the target logservice cluster id
        ctx.put(ContextKey.LOG_SERVICE_CLUSTER_ID, logServiceClusterId);
        // The binding is cleared only after the id is in the context, so the id stays reachable
        // once the binding is gone.
        Beans.clusterDaoManager().clearLogServiceClusterId(clusterId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
    @Override
    public void cancel() {}
}
