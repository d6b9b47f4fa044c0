/*
 * Locks every OB cluster related to the OBProxy cluster named by OBPROXY_CLUSTER_ID, using the
 * multi-cluster service. After locking, run stores the current OCP cluster id under
 * MC_OPERATION_LOCKER_ID. Rollback treats that entry as a marker and unlocks the same related
 * clusters only when it is present.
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

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class McChangeProxyroPasswdLockObTask implements Subtask {

    public String getName() {
        return "Mc lock ob clusters";
    }

    public int getDefaultTimeout() {
        return 300;
    }

    public Context run(Context ctx) {
        log.info("Begin to lock ob clusters");
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);

        OcpMultiClusterService multiClusterService = BeanUtils.getBean(OcpMultiClusterService.class);
        multiClusterService.lockObClusters(McOperationTaskHelper.getAllRelatedObCluster(obproxyClusterId));
        // The id is stored only after lockObClusters returns, so a failed lock leaves no marker,
        // and rollback then skips the unlock.
        ctx.put(ContextKey.MC_OPERATION_LOCKER_ID, String.valueOf(multiClusterService.getCurrentOcpCluster().getId()));
        log.info("Success to lock ob clusters");

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Begin to unlock ob clusters");
        String lockerId = ContextUtils.getContextValue(ctx, ContextKey.MC_OPERATION_LOCKER_ID);
        if (StringUtils.isEmpty(lockerId)) {
            // There is no need to do rollback.
            return ctx;
        }
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);

        OcpMultiClusterService multiClusterService = BeanUtils.getBean(OcpMultiClusterService.class);
        // The cluster set is recomputed from the proxy cluster id rather than taken from anything
        // saved during run.
        multiClusterService.unlockObClusters(McOperationTaskHelper.getAllRelatedObCluster(obproxyClusterId));
        log.info("Success to unlock ob clusters");
        return ctx;
    }

    public void cancel() {
        // do nothing
    }
}
