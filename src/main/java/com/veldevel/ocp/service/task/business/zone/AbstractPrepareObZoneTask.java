/*
 * Moves a zone's metadb record into a working status and records the status a later step should
 * reach. On rollback it puts the zone back to its former status, and the cluster too when a former
 * cluster status was recorded. Subclasses only choose the three statuses. Both run and rollback
 * find the zone by cluster id and zone name from the shared Context and save through
 * ClusterDaoManager. The target status is passed on to later subtasks as a string under
 * TARGET_ZONE_STATUS.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class AbstractPrepareObZoneTask implements Subtask {

    /**
     * Fallback status for rollback, used only when the context holds no non-blank
     * FORMER_ZONE_STATUS. The method is package-private, so implementations must sit in this
     * package.
     */
    abstract ObZoneStatus getFormerStatus();

    /**
     * Status saved on the zone as soon as run starts.
     */
    abstract ObZoneStatus getWorkStatus();

    /**
     * Status run hands on through the context; run itself never saves it on the zone.
     */
    abstract ObZoneStatus getTargetStatus();

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME.getValue(), ContextKey.ZONE_NAMES.getValue());
        Validate.notNull(zoneName);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, zoneName);

        ObZoneStatus workStatus = getWorkStatus();
        log.info("zone={}, work status is {}", zoneName, workStatus);
        zoneEntity.setStatus(workStatus);
        clusterDaoManager.save(zoneEntity);
        ObZoneStatus targetStatus = getTargetStatus();
        log.info("zone={}, target status is {}", zoneName, targetStatus);
        // Stored as a string via toString, not as the enum.
        context.put(ContextKey.TARGET_ZONE_STATUS.getValue(), targetStatus.toString());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME.getValue(), ContextKey.ZONE_NAMES.getValue());
        Validate.notNull(zoneName);

        log.info("begin to rollback, clusterId={}, zoneName={}", clusterId, zoneName);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObZoneEntity zoneEntity = clusterDaoManager.nullSafeGetZone(clusterId, zoneName);
        String formerStatusStr = context.get(ContextKey.FORMER_ZONE_STATUS.getValue());
        // A status recorded in the context wins over getFormerStatus; a blank or missing entry
        // falls back to it.
        ObZoneStatus formerStatus = StringUtils.isNotBlank(formerStatusStr) ?
                ObZoneStatus.fromValue(formerStatusStr) : getFormerStatus();
        log.info("zone={}, former status is {}", zoneName, formerStatus);
        zoneEntity.setStatus(formerStatus);
        clusterDaoManager.save(zoneEntity);

        String formerClusterStatus = context.get(ContextKey.FORMER_CLUSTER_STATUS.getValue());
        // The cluster status is restored only when FORMER_CLUSTER_STATUS was recorded; otherwise
        // the cluster row is left as it is.
        if (StringUtils.isNotEmpty(formerClusterStatus)) {
            log.info("cluster={}, former status is {}", clusterId, formerClusterStatus);
            clusterDaoManager.updateCluster(clusterId, ObClusterStatus.fromValue(formerClusterStatus));
        }

        log.info("rollback finished.");
        return context;
    }
}
