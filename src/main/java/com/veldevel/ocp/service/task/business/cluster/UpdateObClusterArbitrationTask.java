/*
 * Points a cluster's arbitration service at the one given by TARGET_ARBITRATION_SERVICE_ID and
 * saves the cluster. Both entities are loaded by id first, so the cluster is changed only after
 * both lookups return. Rollback is prohibited and does nothing, so the previous arbitration is not
 * restored. Running again with the same context sets the same value.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class UpdateObClusterArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Update ob cluster arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // This is the same lookup as the cluster sync task: CLUSTER_ID with CLUSTER_IDS also
        // passed, then Validate.notNull (NullPointerException) and parseLong. The value must
        // therefore be a single numeric id.
        String clusterIdStr = ctx.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.TARGET_ARBITRATION_SERVICE_ID);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ArbitrationDaoManager arbitrationDaoManager = Beans.arbitrationDaoManager();
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ArbitrationServiceEntity arbitration = arbitrationDaoManager.nullSafeGet(arbitrationId);
        // The entity loaded above is changed in memory and written back whole by save.
        cluster.setArbitrationService(arbitration);
        clusterDaoManager.save(cluster);
        log.info("Success to update arbitration of cluster {} to {}", cluster.getName(), arbitrationId);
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
