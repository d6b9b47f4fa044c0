/*
 * Syncs cluster info for one cluster taken from the context. The sync runs through Retry, and the
 * callback passed alongside it invalidates that cluster's cached connections by name.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SyncClusterInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync cluster info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        // The id is read under CLUSTER_ID, with CLUSTER_IDS also passed to the lookup.
        // Validate.notNull throws NullPointerException if nothing is found, and parseLong needs
        // one plain number.
        String clusterIdStr = c.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);

        Long clusterId = Long.parseLong(clusterIdStr);

        ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // The cluster is loaded once before retrying, so its name is at hand for the invalidation
        // callback.
        ObClusterEntity obClusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        Retry.executeUntilSuccessWithLimit(() -> {
            clusterSyncService.syncClusterInfo(clusterId);
        }, () -> {
            ObConnectors.invalidate(obClusterEntity.getName());
        }, 5, 50);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
