/*
 * Prepares operations on arbitration services. run does nothing and returns the Context as given,
 * and rollback only sets the recorded cluster back to RUNNING.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class PrepareOperateArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare to operate arbitration services";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The id is read by passing the string values of CLUSTER_ID and CLUSTER_IDS to
        // Context.get. Validate.notNull throws NullPointerException when nothing comes back, and
        // Long.parseLong throws NumberFormatException on any text that is not a single integer, so
        // no status is written in either case.
        String clusterIdStr = ctx.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        Beans.clusterDaoManager().updateCluster(clusterId, ObClusterStatus.RUNNING);
        return ctx;
    }

}
