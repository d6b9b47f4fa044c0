/*
 * Puts one server into a transitional work status in the metadata store and publishes the status
 * it should end up in through the task context. Subclasses supply three statuses: the work status
 * written by run, the target status stored in the context for later steps, and a fallback former
 * status used by rollback. Rollback restores the server's status. It also restores the cluster and
 * zone, but only when earlier steps recorded their former statuses in the context.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class AbstractPrepareObServerTask implements Subtask {

    /**
     * Fallback status that rollback restores when the context holds no recorded former server
     * status.
     */
    abstract ObServerStatus getFormerStatus();

    abstract ObServerStatus getWorkStatus();

    abstract ObServerStatus getTargetStatus();

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        // Both SERVER_ID and SERVER_IDS are passed to the lookup. Validate.notNull throws if it
        // yields nothing, and Long.valueOf then throws NumberFormatException for a non-numeric id.
        String serverIdStr = context.get(ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        Validate.notNull(serverIdStr);
        Long serverId = Long.valueOf(serverIdStr);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);

        ObServerStatus workStatus = getWorkStatus();
        log.info("server={}, work status is {}", serverEntity.getIp(), workStatus);
        // The work status is saved before the target status is published, so the server reads as
        // in transition while the operation runs.
        serverEntity.setStatus(workStatus);
        clusterDaoManager.save(serverEntity);

        ObServerStatus targetStatus = getTargetStatus();
        log.info("server={}, target status is {}", serverEntity.getIp(), targetStatus);
        // Only the target status is written here; this task never records the former status, so
        // rollback depends on other steps or on getFormerStatus.
        context.put(ContextKey.TARGET_SERVER_STATUS, targetStatus.toString());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        String serverIdStr = context.get(ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        Validate.notNull(serverIdStr);
        Long serverId = Long.valueOf(serverIdStr);
        log.info("begin to rollback");
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        String formerStatusStr = context.get(ContextKey.FORMER_SERVER_STATUS);
        // A missing or blank recorded value falls back to getFormerStatus(), so rollback still has
        // a status to restore.
        ObServerStatus formerStatus = StringUtils.isNotBlank(formerStatusStr) ? ObServerStatus.fromValue(formerStatusStr)
            : getFormerStatus();
        log.info("server={}, former status is {}", serverEntity.getIp(), formerStatus);
        clusterDaoManager.updateServer(serverId, formerStatus);
        // Cluster id and zone name come from the entity loaded before updateServer, and both are
        // needed for the zone update below.
        Long clusterId = serverEntity.getCluster().getId();
        String zoneName = serverEntity.getZone().getName();

        String formerClusterStatus = context.get(ContextKey.FORMER_CLUSTER_STATUS);
        // Cluster and zone are changed only when a non-empty former status was recorded; otherwise
        // they are left as they are.
        if (StringUtils.isNotEmpty(formerClusterStatus)) {
            log.info("cluster={}, former status is {}", clusterId, formerClusterStatus);
            clusterDaoManager.updateCluster(clusterId, ObClusterStatus.fromValue(formerClusterStatus));
        }

        String formerZoneStatus = context.get(ContextKey.FORMER_ZONE_STATUS);
        if (StringUtils.isNotEmpty(formerZoneStatus)) {
            log.info("zone={}, former status is {}", zoneName, formerZoneStatus);
            clusterDaoManager.updateZone(clusterId, zoneName, ObZoneStatus.fromValue(formerZoneStatus));
        }
        log.info("rollback finished");
        return context;
    }
}
