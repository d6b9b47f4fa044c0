/*
 * Waits until one server reports no tenants with an unrefreshed schema, checking up to 25 times at
 * 60-second intervals. A single cluster operator is created up front and reused for every check.
 * Cancel is honoured between checks, and rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckRefreshSchemaTask implements Subtask {

    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * 25 checks times 60 seconds is 1500 seconds of waiting, within the 1800-second default
     * timeout.
     */
    @Getter
    private int waitTimes = 25;

    @Getter
    private int waitPeriod = 60;

    @Override
    public String getName() {
        return "Check observer refresh schema";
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
        Long serverId = ContextUtils.getContextParallelLongValue(c, ContextKey.SERVER_IDS);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        // The returned version is discarded; any failure in this call throws before the loop
        // starts.
        operator.getObVersion();
        boolean isAllTenantRefreshed = false;
        for (int i = 0; i < waitTimes; i++) {
            // No exception is caught in this loop, so a single failed query ends the task. A null
            // count would also throw NullPointerException when unboxed below.
            Long unrefreshedTenantCount = operator.getUnrefreshedTenantCount(serverEntity.getIp(), serverEntity.getPort());
            log.info("check observer refresh schema, svrIp={}, svrPort={}, unrefreshedTenantCount={}",
                serverEntity.getIp(), serverEntity.getPort(), unrefreshedTenantCount);
            if (unrefreshedTenantCount == 0) {
                log.info("all of tenants have refreshed schema");
                isAllTenantRefreshed = true;
                break;
            }
            // Reached only after a non-zero count, so a cancel takes effect before the next wait.
            if (cancelled.get()) {
                throw new RuntimeException("task canceled");
            }
            TaskUtils.waitFor(waitPeriod);
        }

        // Throws when all 25 checks still found tenants that had not refreshed.
        ExceptionUtils.unExpected(isAllTenantRefreshed, "not all tenant refreshed schema");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
