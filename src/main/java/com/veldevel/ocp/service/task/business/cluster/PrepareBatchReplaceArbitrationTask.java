/*
 * Its run does nothing; the step exists for its rollback. rollback restores every cluster in
 * CLUSTER_IDS to the status stored in FORMER_CLUSTER_STATUS with one batch update.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

public class PrepareBatchReplaceArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare batch replace arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        List<Long> clusterIdList = ContextUtils.getContextLongList(ctx, ContextKey.CLUSTER_IDS);
        // One former status applies to the whole list, so ids [1, 2] are both reset to the same
        // value.
        ObClusterStatus formerStatus =
                ObClusterStatus.fromValue(ContextUtils.getContextValue(ctx, ContextKey.FORMER_CLUSTER_STATUS));
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        clusterDaoManager.batchUpdateClusterStatus(clusterIdList, formerStatus);
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
