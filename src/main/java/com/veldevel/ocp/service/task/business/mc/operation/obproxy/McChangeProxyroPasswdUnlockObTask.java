/*
 * Unlocks every OB cluster related to the OBProxy cluster named by OBPROXY_CLUSTER_ID, the
 * counterpart of the lock subtask's run. The set is recomputed from the proxy cluster id through
 * McOperationTaskHelper. No MC_OPERATION_LOCKER_ID check is made here.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.OcpMultiClusterService;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeProxyroPasswdUnlockObTask implements Subtask {

    public String getName() {
        return "Mc unlock ob clusters";
    }

    public int getDefaultTimeout() {
        return 300;
    }

    public Context run(Context ctx) {
        log.info("Begin to unlock ob clusters");
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);

        OcpMultiClusterService multiClusterService = BeanUtils.getBean(OcpMultiClusterService.class);
        multiClusterService.unlockObClusters(McOperationTaskHelper.getAllRelatedObCluster(obproxyClusterId));
        log.info("Success to unlock ob clusters");
        return ctx;
    }

    /**
     * Rollback is prohibited, and rollback itself returns the context untouched, so clusters
     * unlocked here are not locked again.
     */
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        // do nothing
        return ctx;
    }

    public void cancel() {
        // do nothing
    }
}
