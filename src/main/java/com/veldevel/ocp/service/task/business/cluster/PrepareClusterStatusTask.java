/*
 * Base class for steps that move a cluster between statuses. Subclasses supply three statuses:
 * former, work and target. run writes the work status to the cluster record and stores the target
 * status name under TARGET_CLUSTER_STATUS for later steps. rollback writes back the former status,
 * preferring FORMER_CLUSTER_STATUS from the context and otherwise using the subclass value.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class PrepareClusterStatusTask implements Subtask {

    /**
     * Used only by rollback, and only when the context has no FORMER_CLUSTER_STATUS.
     */
    abstract ObClusterStatus getFormerStatus();

    /**
     * Written to the cluster record as soon as run starts its work.
     */
    abstract ObClusterStatus getWorkStatus();

    /**
     * Not written to the record here; it is only stored in the context as a string.
     */
    abstract ObClusterStatus getTargetStatus();

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    /**
     * Looks the id up through both the CLUSTER_ID and CLUSTER_IDS key names. A null result fails
     * Validate, and a non-numeric value makes Long.parseLong throw NumberFormatException; "12"
     * gives 12.
     */
    public Long getClusterId(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);
        return Long.parseLong(clusterIdStr);
    }

    @Override
    public Context run(Context context) {
        Long clusterId = getClusterId(context);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The loaded entity is used only for the log line, but the lookup is made through
        // nullSafeGetCluster.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("clusterId={}, clusterName={}, obClusterId={}", clusterId,
                clusterEntity.getName(), clusterEntity.getObClusterId());

        ObClusterStatus workStatus = getWorkStatus();
        log.info("work status is {}", workStatus);
        clusterDaoManager.updateCluster(clusterId, workStatus);

        ObClusterStatus targetStatus = getTargetStatus();
        log.info("target status is {}", targetStatus);
        context.put(ContextKey.TARGET_CLUSTER_STATUS.getValue(), targetStatus.toString());

        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = getClusterId(context);
        log.info("begin to rollback");
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("clusterId={}, clusterName={}, obClusterId={}", clusterId,
                clusterEntity.getName(), clusterEntity.getObClusterId());
        String formerStatusStr = context.get(ContextKey.FORMER_CLUSTER_STATUS.getValue());
        // A stored former status takes priority over getFormerStatus(); the subclass default is
        // used only when the context value is null.
        ObClusterStatus formerStatus = Optional.ofNullable(formerStatusStr)
                .map(ObClusterStatus::fromValue).orElse(getFormerStatus());
        log.info("former status is {}", formerStatus);
        clusterDaoManager.updateCluster(clusterId, formerStatus);
        log.info("rollback finished");
        return context;
    }
}
