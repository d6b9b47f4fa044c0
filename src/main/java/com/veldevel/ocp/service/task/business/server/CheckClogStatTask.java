/*
 * Polls a cluster until its count of unsynced clog entries reaches zero, and fails the task if
 * that never happens within the allowed checks. Each check drops the cluster's cached connections
 * and builds a new cluster operator, so every attempt starts from a fresh connection. Cancel is
 * honoured between checks, and rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckClogStatTask implements Subtask {

    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * 30 checks spaced 60 seconds apart give up to 1800 seconds of waiting, the same as the
     * default timeout.
     */
    @Getter
    private int waitTimes = 30;

    @Getter
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Check clog stat";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public Context run(Context c) {
        cancelled.set(false);
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity entity = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("check clog, clusterId={}, obClusterId={}, clusterType={}", clusterId,
                entity.getObClusterId(), entity.getType());
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        boolean success = false;
        for (int i = 0; i < waitTimes; i++) {
            try {
                // Invalidating first means the operator created next does not reuse a connection
                // from a failed attempt.
                ObConnectors.invalidate(entity.getName());
                ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
                Long unsyncClogCount = operator.getUnsyncClogCount();
                log.info("unsyncClogCount={}", unsyncClogCount);
                // The Long is unboxed here, so a null count throws NullPointerException; the catch
                // below then counts it as a failed attempt.
                if (unsyncClogCount == 0) {
                    log.info("check clog success");
                    success = true;
                    break;
                }
            } catch (Exception ex) {
                // Any failure, including not reaching the cluster, uses one attempt and still
                // leads to the wait below.
                log.warn("Failed to get unsync clog count, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            }

            // Cancellation is noticed only here, before the wait, so a cancel that arrives during
            // a wait takes effect after the next check.
            if (cancelled.get()) {
                throw new RuntimeException("task canceled");
            }
            TaskUtils.waitFor(waitPeriod);
        }

        // Throws when all attempts ran without seeing a zero count.
        ExceptionUtils.unExpected(success, "check clog failed");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
