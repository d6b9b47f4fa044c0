/*
 * Subtask that polls a cluster until it answers with a non-empty zone list, using one shared
 * Retryer that tries every 10 seconds and stops 600 seconds after the first attempt. Each attempt
 * clears the SDK context, builds a new cluster operator and lists zones. A false result or one of
 * four exception types leads to another try. cancel sets a flag that the next attempt checks,
 * which ends the loop with an error. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.sql.SQLNonTransientConnectionException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.dao.DataAccessException;

/**
 * Wait for cluster accessible.
 */
@Slf4j
public class WaitClusterAccessibleTask implements Subtask {

    /**
     * A false result is retried after a fixed 10 second wait, and retries stop once 600 seconds
     * have passed since the first attempt. Any exception type not listed here, such as the
     * RuntimeException thrown on cancel, is not retried and ends the call at once.
     */
    static Retryer<Boolean> retryer = RetryerBuilder.<Boolean>newBuilder()
            .retryIfResult(result -> Objects.equals(result, false))
            .retryIfExceptionOfType(OcpException.class)
            .retryIfExceptionOfType(OceanBaseException.class)
            .retryIfExceptionOfType(DataAccessException.class)
            .retryIfExceptionOfType(SQLNonTransientConnectionException.class)
            .withWaitStrategy(WaitStrategies.fixedWait(10, TimeUnit.SECONDS))
            .withStopStrategy(StopStrategies.stopAfterDelay(600, TimeUnit.SECONDS))
            .build();

    /**
     * Per-instance flag that cancel sets from another thread; the atomic type lets the retrying
     * thread see the change.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait cluster accessible";
    }

    @Override
    public int getDefaultTimeout() {
        // 20 minutes, longer than the 10-minute retry window, so the retryer normally stops on its
        // own before this timeout.
        return 20 * 60;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        // Reset at the start so that a cancel left over from an earlier run of the same instance
        // does not abort this one.
        cancelled.set(false);
        // Only feeds the log line below; it starts at 1, so the first attempt logs retryTimes=1.
        AtomicInteger retryTimes = new AtomicInteger(1);
        try {
            retryer.call(() -> {
                if (cancelled.get()) {
                    throw new RuntimeException("task was cancelled");
                }
                // Cleared at the start of every attempt, so each connection is made from an empty
                // SDK context.
                ObSdkContext.clear();
                log.info("try connect to cluster, retryTimes={}", retryTimes.getAndIncrement());
                ClusterOperator clusterOperator =
                        systemObOperatorFactory.createClusterOperator(clusterId);
                log.info("connect to cluster success");
                List<ObZone> zones = clusterOperator.listZones();
                log.info("the zones of cluster is {}", zones);
                // A null or empty zone list yields false, which counts as not yet accessible and
                // makes the retryer try again.
                return CollectionUtils.isNotEmpty(zones);
            });
            return c;
        } catch (RetryException e) {
            log.error("try connect to cluster failed, {}", e.getMessage());
            // Rethrows the last attempt's cause, when it has one, so the task failure shows why
            // connecting failed, not just that time ran out.
            throw e.getLastFailedAttempt().hasException()
                    ? new RuntimeException(e.getLastFailedAttempt().getExceptionCause())
                    : new RuntimeException(e);
        } catch (ExecutionException e) {
            // Reached when an attempt throws a type the retryer does not retry, including the
            // cancel RuntimeException, which arrives wrapped in an ExecutionException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
