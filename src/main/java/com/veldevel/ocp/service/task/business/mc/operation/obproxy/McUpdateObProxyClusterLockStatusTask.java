/*
 * Sets the lock status of one obproxy cluster, on whichever OCP cluster owns it. `run` applies
 * TARGET_OBPROXY_CLUSTER_STATUS, `rollback` restores FORMER_OBPROXY_CLUSTER_STATUS, and `retry`
 * repeats `run`. All three parse the same key JSON and go through
 * `updateObProxyClusterLockStatus`, which picks the operation manager by the key's OCP cluster id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McUpdateObProxyClusterLockStatusTask implements Subtask {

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
        // Both the single-key and list-key context entries are passed, so flows that stored either
        // kind can use this task. The result is parsed as exactly one key.
        String mcObProxyClusterJson =
                ContextUtils.get(ctx, ContextKey.MC_OBPROXY_CLUSTER_KEY, ContextKey.MC_OBPROXY_CLUSTER_KEYS);
        McObproxyClusterKey mcObProxyClusterKey = JsonUtils.fromJson(mcObProxyClusterJson, McObproxyClusterKey.class);
        // Enum valueOf throws if the stored name is null or names no ObproxyClusterLockStatus
        // constant, so the task fails before anything is changed.
        ObproxyClusterLockStatus status =
                ObproxyClusterLockStatus.valueOf(ContextUtils.getContextValue(ctx, ContextKey.TARGET_OBPROXY_CLUSTER_STATUS));
        updateObProxyClusterLockStatus(mcObProxyClusterKey, status);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Retrying reruns the whole step, reading the same target status from the context again.
        run(ctx);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String mcObProxyClusterJson =
                ContextUtils.get(ctx, ContextKey.MC_OBPROXY_CLUSTER_KEY, ContextKey.MC_OBPROXY_CLUSTER_KEYS);
        McObproxyClusterKey mcObProxyClusterKey = JsonUtils.fromJson(mcObProxyClusterJson, McObproxyClusterKey.class);
        // Rollback writes back the status recorded before the change, not an assumed UNLOCK.
        ObproxyClusterLockStatus status =
                ObproxyClusterLockStatus.valueOf(ContextUtils.getContextValue(ctx, ContextKey.FORMER_OBPROXY_CLUSTER_STATUS));
        updateObProxyClusterLockStatus(mcObProxyClusterKey, status);
        return ctx;
    }

    /**
     * Looks up the manager by ocpClusterId, so the same call path serves obproxy clusters of the
     * local and of remote OCP clusters.
     */
    void updateObProxyClusterLockStatus(McObproxyClusterKey obProxyClusterKey, ObproxyClusterLockStatus status) {
        ObProxyClusterOperationManager obProxyClusterOperationManager = OcpMultiClusterOperationManagers
                .getObProxyClusterOperationManager(obProxyClusterKey.getOcpClusterId());
        obProxyClusterOperationManager.updateObProxyClusterLockStatus(obProxyClusterKey.getObproxyClusterId(), status);
        log.info("Begin to update obproxy cluster {} lock status to {}", obProxyClusterKey, status);
        obProxyClusterOperationManager.updateObProxyClusterLockStatus(obProxyClusterKey.getObproxyClusterId(), status);
        log.info("Success to update obproxy cluster {} lock status to {}", obProxyClusterKey, status);
    }

    @Override
    public void cancel() {
    }
}
