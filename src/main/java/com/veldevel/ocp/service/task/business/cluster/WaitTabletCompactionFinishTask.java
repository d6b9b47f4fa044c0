package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitTabletCompactionFinishTask implements Subtask {

    @Override
    public String getName() {
        return "Wait all tablet compaction finish";
    }

    @Override
    public int getDefaultTimeout() {
        // 7200 seconds is two hours, the same bound the polling loop in run uses.
        return 7200;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        if (ObSdkUtils.versionBefore(cluster.getObVersion(), "4.0.0.0")) {
            log.info("Cluster {} is before ob " + "4.0.0.0, just skip", cluster.getName());
            return ctx;
        }
        log.info("Wait for cluster {} all tablet compaction finish", cluster.getName());
        SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
        // The operator is built once and reused by every polling attempt.
        ClusterOperator clusterOperator = systemObOperatorFactory.createClusterOperator(clusterId);
        Retry.executeUntilWithTimeout(() -> {
            int compactionTabletCount = clusterOperator.getCompactionTabletCount();
            log.info("There still have {} tablet in compaction",
                    compactionTabletCount);
            return compactionTabletCount;
        }, count -> count == 0, 10, Duration.ofHours(2));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
