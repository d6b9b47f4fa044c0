/*
 * Syncs tenant data and tenant whitelists one cluster at a time as a sharded cluster task, and
 * reports the outcome through the TenantSyncStatus.SyncTenant logger. processCluster returns true
 * on success or when an OCP cluster switch is in progress. It returns false after a failure, in
 * which case the cluster's sys tenant is marked unavailable.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantSyncService;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;
import com.veldevel.ocp.obops.tenant.constants.TenantSyncStatus;
import com.veldevel.ocp.service.task.business.cluster.AbstractShardingClusterTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncAllTenantInfoShardingTask extends AbstractShardingClusterTask {

    @Override
    public String getName() {
        return "Sync all tenant information";
    }

    @Override
    public boolean processCluster(ObClusterOverview clusterOverview) {
        TenantSyncService tenantSyncService = BeanUtils.getBean(TenantSyncService.class);
        TenantWhitelistService tenantWhitelistService = BeanUtils.getBean(TenantWhitelistService.class);

        // skip syncing when ocp cluster is in switching
        if (isOcpClusterInSwitching()) {
            log.warn("Ocp cluster is in switching, just skip to sync tenants of cluster {}", clusterOverview.getName());
            // A skip still returns true, so it is reported the same way as a successful sync.
            return true;
        }

        try {
            // Whitelist sync runs only after tenant sync completes; an exception from either goes
            // to the catch.
            tenantSyncService.syncAllTenant(clusterOverview.getId());
            tenantWhitelistService.syncAllTenantWhitelist(clusterOverview.getId());
            TenantSyncStatus.SyncTenant.info(
                    "sync tenants success, clusterId={}, clusterName={}, obClusterId={}",
                    clusterOverview.getId(), clusterOverview.getName(),  clusterOverview.getObClusterId());
        } catch (Exception ex) {
            // The exception is passed as the last argument with no matching placeholder, so SLF4J
            // logs its stack trace at debug level.
            log.debug("Sync all tenant failed, clusterId={}, clusterName={}, obClusterId={}",
                clusterOverview.getId(), clusterOverview.getName(), clusterOverview.getObClusterId(), ex);
            tenantSyncService.markSysTenantUnavailable(clusterOverview.getId(), true, ex);
            TenantSyncStatus.SyncTenant.info("sync tenants failed, clusterId={}, clusterName={}, obClusterId={}, message={}",
                clusterOverview.getId(), clusterOverview.getName(),  clusterOverview.getObClusterId(), ex.getMessage());
            return false;
        }
        return true;
    }
}
