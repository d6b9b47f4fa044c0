/*
 * Provides a template for periodic jobs that run one check per cluster in parallel and count how
 * many succeed. run drops clusters whose status skipCluster rejects, applies the subclass's
 * customFilter, and submits processCluster for each remaining cluster to a pool created for that
 * call. It collects results in finishing order. Before it returns, every submitted task is
 * cancelled and the pool is shut down.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.common.concurrency.ExecutorUtils;
import com.veldevel.ocp.common.concurrency.NamedThreadFactory;
import com.veldevel.ocp.common.trace.TraceDecorator;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * 分片集群，跑定时任务的工具类
 */
@Slf4j
public abstract class AbstractShardingClusterJob {

    /**
     * 任务的名字
     *
     * @return 名字
     */
    public abstract String getName();

    /**
     * 定制化的处理cluster的方式
     *
     * @param clusterEntity clusterEntity
     * @return true, process success, false，process failed
     */
    public abstract boolean processCluster(ObClusterOverviewEntity clusterEntity);

    /**
     * 自己定制过滤的逻辑
     *
     * @param shardedList 原始集合
     * @return 过滤后的集合
     */
    protected List<ObClusterOverviewEntity> customFilter(List<ObClusterOverviewEntity> shardedList) {
        // The default keeps every cluster; an override receives the list already filtered by
        // skipCluster.
        return shardedList;
    }

    /**
     * 一般来说，发生了异常就直接return了，保证系统的健壮性
     *
     * @param clusterList 分片集群的clusterList
     * @return 成功的个数
     */
    public int run(List<ObClusterOverviewEntity> clusterList) {
        // Uses a 10-second wait for each completion.
        return run(clusterList, 10L);
    }

    /**
     * @param clusterList    clusterList
     * @param timeoutSeconds timeoutSeconds
     * @return 成功的个数
     */
    public int run(List<ObClusterOverviewEntity> clusterList, long timeoutSeconds) {
        if (clusterList == null) {
            log.error("Input clusterList must not be null, jobName={}", getName());
            return 0;
        }

        clusterList = clusterList.stream().filter(c -> !skipCluster(c.getStatus())).collect(Collectors.toList());
        clusterList = customFilter(clusterList);

        if (clusterList.isEmpty()) {
            log.info("no cluster to consume for {}", getName());
            return 0;
        }

        log.info("Consume planned sharding clusters after filter: {}",
                clusterList.stream().map(ObClusterOverviewEntity::getId).collect(Collectors.toList()));

        // Core and maximum size both equal the cluster count and the queue is a SynchronousQueue,
        // so each submission starts its own thread and none is queued or rejected.
        ThreadPoolExecutor es = new ThreadPoolExecutor(clusterList.size(), clusterList.size(), 0L,
                TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(getName()));
        // The completion service returns futures in the order they finish, so each result is read
        // as soon as its cluster is done.
        CompletionService<Boolean> cs = new ExecutorCompletionService<>(es);
        // These futures are kept so the finally block can cancel any that are still running.
        List<Future<Boolean>> futures = new ArrayList<>();
        for (ObClusterOverviewEntity cluster : clusterList) {
            futures.add(cs.submit(new TraceDecorator().decorate(() -> processCluster(cluster))));
        }
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);
        try {
            do {
                Future<Boolean> f;
                // The timeout applies to each wait, not to the whole run. If no further cluster
                // finishes within timeoutSeconds, the loop stops and unfinished clusters count as
                // neither success nor failure. With 3 clusters and 10 seconds, a run can last
                // nearly 30 seconds when each finishes just under 10 seconds after the previous
                // one.
                if ((f = cs.poll(timeoutSeconds, TimeUnit.SECONDS)) == null) {
                    break;
                }
                // An exception thrown inside processCluster surfaces here as ExecutionException.
                // That cluster is logged and counted as a failure, and the loop goes on.
                boolean ok;
                try {
                    ok = f.get();
                } catch (ExecutionException e) {
                    log.error("process cluster error", e.getCause());
                    ok = false;
                }
                if (ok) {
                    successCount.incrementAndGet();
                } else {
                    failCount.incrementAndGet();
                }
            } while (successCount.get() + failCount.get() != clusterList.size());
        } catch (Exception e) {
            // Catches an interrupted poll or get; the counts gathered so far are still logged and
            // returned.
            log.error("process cluster error", e);
        } finally {
            // cancel(true) interrupts tasks still running after a timeout and has no effect on
            // finished ones.
            futures.forEach(f -> f.cancel(true));
            ExecutorUtils.shutdown(es, 1L);
        }
        log.info("{} executed completed, allCount={}, successCount={}",
                getName(), clusterList.size(), successCount.get());
        // Only successes are returned, so a caller cannot tell failures from timed-out clusters.
        return successCount.get();
    }

    /**
     * Subclasses may override this. A null status equals none of these constants, so such clusters
     * are still processed.
     */
    protected boolean skipCluster(ObClusterStatus status) {
        // 跳过这些状态的集群
        return ObClusterStatus.CREATING.equals(status)
                || ObClusterStatus.DELETING.equals(status)
                || ObClusterStatus.MOVINGOUT.equals(status)
                || ObClusterStatus.STOPPING.equals(status)
                || ObClusterStatus.STOPPED.equals(status)
                || ObClusterStatus.MOVED_OUT.equals(status);
    }

    protected boolean isOcpClusterInSwitching() {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        // Outside multi-cluster mode the result is always false and the OCP cluster list is never
        // fetched.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            List<OcpCluster> allOcpClusters = Beans.ocpClusterManager().getAllOcpClusters();
            return allOcpClusters.stream()
                    .anyMatch(ocp -> OcpClusterStatus.SWITCHING.equals(ocp.getStatus()));
        }
        return false;
    }

}
