/*
 * Gathers mini compaction info for clusters after version 4.0.0.0. The cluster list is sharded by
 * OCP server id, and collectMiniCompaction runs for each cluster on the tenant compaction thread
 * pool. Unlike the major collection, clusters are not filtered by connectability, and sharding is
 * by cluster rather than by tenant. A single collect time is taken before dispatch, and any batch
 * failure is logged, not rethrown.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.engine.util.ShardingHelper;
import com.veldevel.ocp.core.thread.ConcurrentExecutor;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantCompactionCollectService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Slf4j
public class CollectAllTenantMiniCompactionTask {

    public void run() {
        log.info("Begin to collect all tenants mini compaction info");
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        TenantCompactionCollectService compactionCollectService = BeanUtils.getBean(TenantCompactionCollectService.class);
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        // Keep the clusters after version 4.0.0.0
        clusters = clusters.stream()
            .filter(cluster -> ObSdkUtils.versionAfter(cluster.getObVersion(), "4.0.0.0"))
            .collect(Collectors.toList());
        // Sharding with ocp-server-id
        clusters = ShardingHelper.modByOcpServerId(clusters, ObClusterEntity::getId);
        ThreadPoolTaskExecutor executor = Beans.tenantCompactionExecutor();
        // Taken once, so every cluster in this run is collected under the same epoch-second
        // timestamp.
        Long collectTime = OffsetDateTime.now().toEpochSecond();
        try {
            // collect mini compactions on the tenant compaction executor
            ConcurrentExecutor.exec(executor.getThreadPoolExecutor(), clusters, cluster -> {
                compactionCollectService.collectMiniCompaction(cluster, collectTime);
                return null;
            }, 10, 10 * 60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            log.warn("Failed to collect mini compaction concurrently, errMsg:{}, cause:{}", ex.getMessage(),
                ex.getCause());
        }
        log.info("Finish to collect all tenants mini compaction info");
    }
}
