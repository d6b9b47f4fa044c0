/*
 * Syncs cluster info for every cluster in the metadb in parallel and waits for all of them. Each
 * cluster becomes one job on the observer-ops thread pool. A job calls processCluster, which
 * catches its own errors and reports success as a boolean, counted in a shared AtomicInteger. The
 * task returns the context unchanged whatever the outcome, so one failing cluster neither stops
 * the others nor fails the task.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterSyncService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class SyncAllClusterInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync all cluster info";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        List<ObClusterOverview> obClusterOverviews = clusterDaoManager.allClusterOverviews();
        // With no clusters there is nothing to submit or log.
        if (obClusterOverviews.isEmpty()) {
            return c;
        }
        ThreadPoolTaskExecutor taskExecutor = Beans.observerOpsExecutor();
        // This is atomic because jobs increment it from pool threads while this thread reads it at
        // the end.
        AtomicInteger successCount = new AtomicInteger(0);
        List<Future<?>> futures = new ArrayList<>();
        for (ObClusterOverview clusterOverview : obClusterOverviews) {
            Future<?> future = taskExecutor.submit(() -> {
                boolean success = processCluster(clusterOverview);
                if (success) {
                    successCount.incrementAndGet();
                }
            });
            futures.add(future);
        }

        // Blocking on every future makes the final count complete. Errors from get, such as an
        // interrupt or an exception escaping a job, are only logged.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (Exception e) {
                log.warn("[SyncAllClusterInfoTask]: task execution failed.", e);
            }
        }

        // tryCount is the number of clusters submitted, and the gap to successCount is the number
        // that failed. For 5 clusters with 2 failed syncs it logs tryCount=5, successCount=3.
        log.info("{} executed completed, tryCount={}, successCount={}", getName(), obClusterOverviews.size(), successCount.get());
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    /**
     * Syncs by the overview's metadb id while logging the name and obClusterId. Any exception
     * becomes false, and only its message is logged.
     */
    private boolean processCluster(ObClusterOverview clusterOverview) {
        ClusterSyncService clusterSyncService = BeanUtils.getBean(ClusterSyncService.class);
        try {
            clusterSyncService.syncClusterInfo(clusterOverview.getId());
            log.info("[SyncAllClusterInfoTask]: sync cluster info success , cluster:[{}:{}]",
                    clusterOverview.getName(), clusterOverview.getObClusterId());
            return true;
        } catch (Exception ex) {
            log.warn("[SyncAllClusterInfoTask]: failed to sync cluster info, cluster:[{}:{}], reason:{}",
                    clusterOverview.getName(), clusterOverview.getObClusterId(), ex.getMessage());
            return false;
        }

    }
}
