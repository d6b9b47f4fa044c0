/*
 * Gathers major compaction info for tenants of connectable clusters after version 4.0.0.0. The
 * tenant list is split across OCP servers by tenant id, and this server's share goes to a
 * distributed exclusive executor that runs collectMajorCompaction per tenant. The task name is the
 * executor's key both for the early running check and for consumeIfNotRunning, so a schedule that
 * overlaps a run in progress is skipped. Failures of the batch are logged and not rethrown.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.engine.util.DistributedExclusiveExecutor;
import com.veldevel.ocp.core.task.engine.util.ShardingHelper;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantCompactionCollectService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CollectAllTenantCompactionTask {

    /**
     * Changing this string changes the key the executor uses to detect an already running
     * collection.
     */
    public String getName() {
        return "Collect all tenants major compactions";
    }

    public void run() {
        log.info("Begin to collect all tenants major compaction info");
        DistributedExclusiveExecutor executor = Beans.distributedExclusiveExecutor();
        if (executor.isTaskRunning(getName())) {
            log.warn("Collect major compactions task is running, just skip this schedule.");
            return;
        }
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        TenantCompactionCollectService compactionCollectService = BeanUtils.getBean(TenantCompactionCollectService.class);
        // Version is checked after connectability, so a cluster must pass both filters for its
        // tenants to be collected.
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        // Filter out the clusters which cannot be connected
        clusters = clusters.stream().filter(c -> c.getStatus().canBeConnected()).collect(Collectors.toList());
        // Take the tenants of clusters after version 4.0.0.0
        List<ObTenantEntity> tenants = clusters.stream()
            .filter(c -> ObSdkUtils.versionAfter(c.getObVersion(), "4.0.0.0"))
            .flatMap(c -> c.getTenants().stream())
            .collect(Collectors.toList());
        // Sharding with ocp-server-id
        tenants = ShardingHelper.modByOcpServerId(tenants, ObTenantEntity::getId);
        // Any exception from the batch is only logged, so run returns normally and the finish
        // message is still written.
        try {
            // collect major compactions concurrently
            executor.consumeIfNotRunning(getName(), 10, tenants, compactionCollectService::collectMajorCompaction,
                10 * 60);
        } catch (Exception ex) {
            log.warn("Failed to collect major compaction concurrently, errMsg:{}, cause:{}", ex.getMessage(),
                ex.getCause());
        }
        log.info("Finish to collect all tenants major compaction info");
    }
}
