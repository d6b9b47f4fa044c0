/*
 * Refreshes the locally stored information of each cluster listed in the context, with one sync
 * call per id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.local;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class McLocalSyncObClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Mc sync local ob clusters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // Ids are stored as strings under CLUSTER_IDS and parsed with Long.parseLong. A
        // non-numeric entry throws and stops the loop, so earlier clusters stay synced and later
        // ones are skipped.
        List<String> clusterIds = ctx.getList(ContextKey.CLUSTER_IDS.getValue());
        ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
        // A missing or empty list is skipped, so the task does nothing and still succeeds.
        if (CollectionUtils.isNotEmpty(clusterIds)) {
            clusterIds.forEach(clusterIdStr -> {
                Long clusterId = Long.parseLong(clusterIdStr);
                clusterSyncService.syncClusterInfo(clusterId);
            });
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
