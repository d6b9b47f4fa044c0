/*
 * Stamps a cluster's start time with the current time when the step runs. Rollback leaves the
 * stamp in place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObStartTimeTask implements Subtask {
    @Override
    public String getName() {
        return "Update ob cluster start time task";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("begin to update ob cluster start time...");
        long clusterId = Long.parseLong(c.get(ContextKey.CLUSTER_ID));
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // OffsetDateTime.now() uses the system clock and default offset, so running the step again
        // overwrites the stamp with a later time.
        clusterDaoManager.updateClusterObStartTime(clusterId, OffsetDateTime.now());
        log.info("success to update ob cluster:{} start time", clusterId);
        return c;
    }

    /**
     * The previous start time is not kept, so nothing is restored.
     */
    @Override
    public Context rollback(Context c) {
        return c;
    }
}
