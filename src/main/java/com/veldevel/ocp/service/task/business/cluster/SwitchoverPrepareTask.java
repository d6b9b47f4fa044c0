/*
 * Marks both the primary and the standby cluster records in the metadata store as SWITCHOVER
 * before the role switch, and rollback sets both back to RUNNING. Both ids come as strings from
 * the task context and must be present and numeric.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SwitchoverPrepareTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare switchover";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        String primaryClusterIdStr = context.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());
        String standbyClusterIdStr = context.get(ContextKey.STANDBY_CLUSTER_ID.getValue());

        // Validate.notNull throws NullPointerException for a missing id, and parseLong throws for
        // a non-numeric one, both before any record is touched.
        Validate.notNull(primaryClusterIdStr);
        Validate.notNull(standbyClusterIdStr);
        Long primaryClusterId = Long.parseLong(primaryClusterIdStr);
        Long standbyClusterId = Long.parseLong(standbyClusterIdStr);

        log.info("begin to switchover primary cluster to standby, primary clusterId={}, standby clusterId={}",
                primaryClusterId, standbyClusterId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The primary is updated before the standby. If the standby save fails, the primary is
        // already marked SWITCHOVER, and rollback resets it.
        updateSwitchOverStatus(clusterDaoManager, primaryClusterId);
        updateSwitchOverStatus(clusterDaoManager, standbyClusterId);

        log.info("prepare finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String primaryClusterIdStr = context.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());
        String standbyClusterIdStr = context.get(ContextKey.STANDBY_CLUSTER_ID.getValue());

        Validate.notNull(primaryClusterIdStr);
        Validate.notNull(standbyClusterIdStr);
        Long primaryClusterId = Long.parseLong(primaryClusterIdStr);
        Long standbyClusterId = Long.parseLong(standbyClusterIdStr);

        // Reads and checks the same two ids as run, so rollback fails the same way on a missing or
        // non-numeric id.
        log.info("begin to rollback, primary clusterId={}, standby clusterId={}", primaryClusterId, standbyClusterId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Sets RUNNING regardless of the status either cluster had before prepare ran.
        recoverNormalStatus(clusterDaoManager, primaryClusterId);
        recoverNormalStatus(clusterDaoManager, standbyClusterId);

        log.info("rollback finished");
        return context;
    }

    /**
     * Reads the entity, changes only its status and saves the whole entity back.
     */
    private void updateSwitchOverStatus(ClusterDaoManager clusterDaoManager, Long clusterId) {
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
        entity.setStatus(ObClusterStatus.SWITCHOVER);
        clusterDaoManager.save(entity);
    }

    private void recoverNormalStatus(ClusterDaoManager clusterDaoManager, Long clusterId) {
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
        entity.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(entity);
    }

}
