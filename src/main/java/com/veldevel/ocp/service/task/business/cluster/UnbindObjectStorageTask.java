/*
 * Removes a cluster's object storage binding, which is held as objectStorageRef inside the
 * cluster's attributes JSON. Clusters with no reference are skipped. Otherwise the reference is
 * nulled on the parsed attributes and the whole object goes to the DAO. Unlike the logservice
 * unbind, the old reference is not kept in the context, and rollback is prohibited and does
 * nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UnbindObjectStorageTask implements Subtask {
    @Override
    public String getName() {
        return "Unbind object storage";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        ClusterAttributes attributes = ClusterAttributes.from(cluster.getAttributesJson());
        if (attributes.getObjectStorageRef() == null) {
            log.info("Cluster {} has no object storage binding, skip unbind", clusterId);
            return ctx;
        }

        log.info("Clear object storage binding on ob cluster {}", clusterId);
        // Only the reference is nulled; the other attributes parsed from the JSON travel with the
        // object passed below.
        attributes.setObjectStorageRef(null);
        Beans.clusterDaoManager().clearObjectStorageBinding(clusterId, attributes);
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
