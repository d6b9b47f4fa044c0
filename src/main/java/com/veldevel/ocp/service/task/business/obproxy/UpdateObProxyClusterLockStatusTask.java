/*
 * Sets an obproxy cluster's lock status in the metadata through ObproxyDaoManager. run moves it to
 * the status stored under TARGET_OBPROXY_CLUSTER_STATUS, and rollback moves it back to the one
 * under FORMER_OBPROXY_CLUSTER_STATUS. Both paths read the cluster id under OBPROXY_CLUSTER_ID or
 * OBPROXY_CLUSTER_IDS, so the context must carry the id and the status names before the step runs
 * or rolls back.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObProxyClusterLockStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update obproxy cluster lock status";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        // The id string must be numeric and the status string must match an
        // ObproxyClusterLockStatus constant name exactly, or parseLong or valueOf throws and the
        // step fails before anything is written.
        Long obproxyClusterId = Long.parseLong(
            ContextUtils.get(ctx, ContextKey.OBPROXY_CLUSTER_ID, ContextKey.OBPROXY_CLUSTER_IDS));
        ObproxyClusterLockStatus status = ObproxyClusterLockStatus
            .valueOf(ContextUtils.getContextValue(ctx, ContextKey.TARGET_OBPROXY_CLUSTER_STATUS));
        log.info("Begin to update obproxy cluster {} lock status to {}", obproxyClusterId, status);
        BeanUtils.getBean(ObproxyDaoManager.class).updateObproxyClusterLockStatus(obproxyClusterId, status);
        log.info("Success to update obproxy cluster {} lock status to {}", obproxyClusterId, status);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Retry repeats the same write; setting the same target status again gives the same end
        // state.
        run(ctx);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Same id lookup as run, so rollback restores the same cluster that run updated.
        Long obproxyClusterId = Long.parseLong(
            ContextUtils.get(ctx, ContextKey.OBPROXY_CLUSTER_ID, ContextKey.OBPROXY_CLUSTER_IDS));
        ObproxyClusterLockStatus status = ObproxyClusterLockStatus
            .valueOf(ContextUtils.getContextValue(ctx, ContextKey.FORMER_OBPROXY_CLUSTER_STATUS));
        log.info("Begin to rollback obproxy cluster {} lock status to {}", obproxyClusterId, status);
        BeanUtils.getBean(ObproxyDaoManager.class).updateObproxyClusterLockStatus(obproxyClusterId, status);
        log.info("Success to rollback obproxy cluster {} lock status to {}", obproxyClusterId, status);
        return ctx;
    }

    @Override
    public void cancel() {}

}
