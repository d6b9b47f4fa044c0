/*
 * Removes a zone and its servers from the metadb, reading the cluster id and zone name from the
 * context; rollback leaves the records deleted and returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteObZoneInfoTask implements Subtask {


    @Override
    public String getName() {
        return "Delete zone meta info";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        // Only ZONE_NAME is read here, not ZONE_NAMES as in some sibling tasks, so the context
        // must carry that key.
        String zoneName = ContextUtils.getContextValue(context, ContextKey.ZONE_NAME);
        log.info("begin to delete zone and server meta info, clusterId={}, zoneName={}", clusterId, zoneName);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // Zone and server rows are removed in one call, so the order between them is left to
        // ClusterDaoManager.
        clusterDaoManager.deleteZoneAndServer(clusterId, zoneName);
        log.info("delete zone finished");
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
