/*
 * Runs a job in parallel over the clusters this server handles. getAllShardingClusters loads every
 * cluster overview, drops clusters in skipped states, and keeps the share that
 * ShardingHelper.modByOcpServerId picks by cluster id. run then gives each kept cluster its own
 * thread to call the subclass's processCluster, and counts results as they finish. Subclasses
 * supply getName, which names the threads and log lines, and processCluster, and may override
 * skipCluster(status) to change which states are left out.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.concurrency.ExecutorUtils;
import com.veldevel.ocp.common.concurrency.NamedThreadFactory;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.task.engine.util.ShardingHelper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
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

@Slf4j
public abstract class AbstractShardingClusterTask {

    public abstract String getName();

    public abstract boolean processCluster(ObClusterOverview cluster);

    /**
     * The state filter runs before sharding, so skipped clusters are never handed to any server.
     */
    public List<ObClusterOverview> getAllShardingClusters() {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        List<ObClusterOverview> obClusterOverviewList = clusterDaoManager.allClusterOverviews().stream()
            .filter(c -> !skipCluster(c))
            .collect(Collectors.toList());
        return ShardingHelper.modByOcpServerId(obClusterOverviewList, ObClusterOverview::getId);
    }

    /**
     * Waits at most 10 seconds for each next result.
     */
    public int run() {
        return run(10);
    }

    /**
     * Returns the number of clusters for which processCluster returned true. timeoutSeconds limits
     * the wait for each next result, not the whole run. For example, with 3 clusters and 10
     * seconds, if two finish quickly and the third takes 30 seconds, poll returns null 10 seconds
     * after the second result and the loop ends. The return value is then at most 2, and the slow
     * task is cancelled.
     */
    public int run(long timeoutSeconds) {
        List<ObClusterOverview> consumableClusterOvs = getAllShardingClusters();
        if (consumableClusterOvs.isEmpty()) {
            return 0;
        }
        log.info("Consume clusters: {}",
            consumableClusterOvs.stream().map(ObClusterOverview::getId).collect(Collectors.toList()));
        // Core and max size both equal the cluster count, and the SynchronousQueue holds no tasks,
        // so each submit starts its own thread at once. A smaller pool would have later submits
        // rejected instead of queued.
        ThreadPoolExecutor es = new ThreadPoolExecutor(consumableClusterOvs.size(), consumableClusterOvs.size(),
            0, TimeUnit.SECONDS, new SynchronousQueue<>(), new NamedThreadFactory(getName()));
        CompletionService<Boolean> cs = new ExecutorCompletionService<>(es);
        List<Future<Boolean>> futures = new ArrayList<>();
        for (ObClusterOverview ov : consumableClusterOvs) {
            futures.add(cs.submit(() -> processCluster(ov)));
        }
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);
        try {
            Future<Boolean> f;
            while ((f = cs.poll(timeoutSeconds, TimeUnit.SECONDS)) != null) {
                // If a task threw, get throws ExecutionException. That cluster is logged and
                // counted as a failure, and the loop goes on with the tasks that remain.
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
                // Ends the loop as soon as every cluster is counted, so the run does not sit
                // through one more empty poll timeout.
                if (successCount.get() + failCount.get() == consumableClusterOvs.size()) {
                    break;
                }
            }
        } catch (Exception e) {
            // An interrupt during poll lands here and ends the wait, keeping the counts gathered
            // so far.
            log.error("process cluster error", e);
        } finally {
            // Interrupts tasks still running after a timeout or error. Cancelling a future that is
            // already done has no effect.
            futures.forEach(f -> f.cancel(true));
            ExecutorUtils.shutdown(es, 1);
        }
        log.info("{} executed completed, allCount={}, successCount={}", getName(), consumableClusterOvs.size(),
            successCount.get());
        return successCount.get();
    }

    private boolean skipCluster(ObClusterOverview cluster) {
        return skipCluster(cluster.getStatus());
    }

    /**
     * Leaves out clusters that are being created, deleted, moved out or stopped, and clusters that
     * are already stopped or moved out. Any other status, including null, is processed.
     */
    protected boolean skipCluster(ObClusterStatus status) {
        return ObClusterStatus.CREATING.equals(status)
            || ObClusterStatus.DELETING.equals(status)
            || ObClusterStatus.MOVINGOUT.equals(status)
            || ObClusterStatus.STOPPING.equals(status)
            || ObClusterStatus.STOPPED.equals(status)
            || ObClusterStatus.MOVED_OUT.equals(status);
    }

    /**
     * Returns true only when multi-cluster mode is on and at least one OCP cluster reports
     * SWITCHING. Single-cluster mode always gives false.
     */
    protected boolean isOcpClusterInSwitching() {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            List<OcpCluster> allOcpClusters = Beans.ocpClusterManager().getAllOcpClusters();
            return allOcpClusters.stream().anyMatch(ocp -> OcpClusterStatus.SWITCHING.equals(ocp.getStatus()));
        }
        return false;
    }
}
