/*
 * Locks a set of OB clusters on behalf of the current OCP cluster so a multi-cluster operation can
 * run without overlap. run reads the cluster name and the IDs to lock from the context, builds the
 * lock targets through McOperationTaskHelper, locks them via OcpMultiClusterService, and records
 * the current OCP cluster ID in the context as the locker ID. retry and rollback both go through
 * unlockObCluster, which acts only when that locker ID is present. rollback first rolls back any
 * subtask classes listed in the context, then releases the lock.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.OcpMultiClusterService;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class McLockObClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Mc lock ob clusters";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    /**
     * Does nothing when either the cluster name or the ID list is missing or empty, so no locker
     * ID is stored in that case.
     */
    @Override
    public Context run(Context context) {
        String clusterName = context.get(ContextKey.CLUSTER_NAME);
        List<String> obClusterIds = context.getList(ContextKey.MC_OPERATION_WILL_LOCK_OB_CLUSTER_IDS.getValue());
        if (StringUtils.isEmpty(clusterName) || CollectionUtils.isEmpty(obClusterIds)) {
            return context;
        }

        log.info("[McLockObClusterTask]: begin lock cluster name:{}, ob cluster id list:{}",
                clusterName, obClusterIds);
        OcpMultiClusterService ocpMultiClusterService =
                BeanUtils.getBean(OcpMultiClusterService.class);
        List<McObCluster> mcObClusterList = McOperationTaskHelper
                .getLockMcObClusterList(clusterName, obClusterIds);
        ocpMultiClusterService.lockObClusters(mcObClusterList);
        // The locker ID is written only after lockObClusters returns, so a run whose lock call
        // threw leaves no locker ID behind for this attempt, and unlockObCluster treats its
        // absence as having nothing to release.
        context.put(ContextKey.MC_OPERATION_LOCKER_ID,
                String.valueOf(ocpMultiClusterService.getCurrentOcpCluster().getId()));
        log.info("[McLockObClusterTask]: lock success! cluster name:{}, ob cluster id list:{}",
                clusterName, obClusterIds);
        return context;
    }

    /**
     * Releases whatever the earlier attempt locked before locking again, so the same clusters are
     * not locked a second time by this OCP cluster.
     */
    @Override
    public Context retry(Context context) {
        unlockObCluster(context);
        this.run(context);
        return context;
    }

    /**
     * Head subtasks are rolled back while the OB clusters are still locked, and the lock is
     * released only afterwards.
     */
    @Override
    public Context rollback(Context context) {
        rollbackHeadSubtasks(context);
        unlockObCluster(context);
        return context;
    }

    /**
     * Rebuilds the same lock targets that run built, from the same context keys, so unlocking
     * matches locking. If the cluster name or ID list is empty, nothing is unlocked even when a
     * locker ID exists.
     */
    private void unlockObCluster(Context context) {
        String lockerId = context.get(ContextKey.MC_OPERATION_LOCKER_ID);
        if (StringUtils.isEmpty(lockerId)) {
            return;
        }
        String clusterName = context.get(ContextKey.CLUSTER_NAME);
        List<String> obClusterIds = context.getList(ContextKey.MC_OPERATION_WILL_LOCK_OB_CLUSTER_IDS.getValue());
        if (StringUtils.isNotEmpty(clusterName) && CollectionUtils.isNotEmpty(obClusterIds)) {
            log.info("[McLockObClusterTask]: begin unlock cluster name:{}, ob cluster id list:{}",
                    clusterName, obClusterIds);
            OcpMultiClusterService ocpMultiClusterService =
                    BeanUtils.getBean(OcpMultiClusterService.class);
            List<McObCluster> mcObClusterList = McOperationTaskHelper
                    .getLockMcObClusterList(clusterName, obClusterIds);
            ocpMultiClusterService.unlockObClusters(mcObClusterList);
            log.info("[McLockObClusterTask]: unlock success! cluster name:{}, ob cluster id list:{}",
                    clusterName, obClusterIds);
        }
    }

    /**
     * Reads a comma-separated list of fully qualified Subtask class names, creates each one with
     * its no-argument constructor and calls rollback with this same context. For example,
     * "a.X,b.Y" rolls back X, then Y.
     */
    private void rollbackHeadSubtasks(Context context) {
        log.info("try roll back first sub task");
        String classNamesStr = context.get(ContextKey.MC_OPERATION_NEED_ROLLBACK_TASK);
        if (StringUtils.isEmpty(classNamesStr)) {
            return;
        }
        String[] classNames = classNamesStr.split(",");
        for (String className : classNames) {
            try {
                log.info("try roll back sub task:{}", className);
                Subtask subtask = (Subtask) Class.forName(className).newInstance();
                subtask.rollback(context);
            } catch (Exception ex) {
                log.error("[McLockObClusterTask]: failed to rollback head subtasks, task class:{}, cause:{}, msg:{}",
                        className, ex.getCause(), ex.getMessage());
            }
        }
    }

    @Override
    public void cancel() {}

}
