/*
 * Waits until the cluster in CLUSTER_ID has a baseline schema version at least as high as its
 * standby snapshot schema version. Each attempt builds a cluster operator through the user
 * operator factory and reads the snapshot schema versions. Polling is bounded by 1200 seconds,
 * which equals the default timeout. A failure logs a resource hint and is rethrown. Rollback and
 * cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.SnapshotSchemaVersion;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitStandbyClusterSyncedTask implements Subtask {
    @Override
    public String getName() {
        return "Wait standby cluster synced ok";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory obOperatorFactory = Beans.userObOperatorFactory();
        try {
            Retry.executeUntilWithTimeout(() -> {
                        log.info("Begin to check standby cluster synced, cluster id:{}", clusterId);
                        // The operator is created inside the lambda, so every attempt gets a new
                        // one.
                        ClusterOperator clusterOperator = obOperatorFactory.createClusterOperator(clusterId);
                        SnapshotSchemaVersion schemaVersion = clusterOperator.getSnapshotSchemaVersion();
                        log.info("Get snapshot schema version info:{}", schemaVersion);
                        // Done once the baseline compares greater than or equal. Example: baseline
                        // 100 against snapshot 98 ends the wait, while 95 against 98 polls again.
                        return schemaVersion.getBaselineSchemaVersion()
                                .compareTo(schemaVersion.getStandbySnapshotSchemaVersion()) >= 0;
                    },
                    end -> end,
                    5,
                    Duration.ofSeconds(1200));
            return ctx;
        } catch (Throwable e) {
            log.info("Please check if the resources of the standby cluster are too small to create the tenants");
            throw e;
        }
    }

    @Override
    public int getRetryCount() {
        // This is the subtask-level retry count, separate from the polling attempts above.
        return 5;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
