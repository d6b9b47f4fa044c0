/*
 * Syncs all tenants of each sharded cluster and then their whitelists, unless the OCP cluster is
 * switching, in which case it returns success without syncing. A failure in either step marks the
 * sys tenant unavailable with the exception and returns false. Because tenant sync runs first, its
 * failure means the whitelist sync does not run.
 */
package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantSyncService;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;
import com.veldevel.ocp.obops.tenant.constants.TenantSyncStatus;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncAllTenantInfoJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Sync all tenant information";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        TenantSyncService tenantSyncService = BeanUtils.getBean(TenantSyncService.class);
        TenantWhitelistService tenantWhitelistService = BeanUtils.getBean(TenantWhitelistService.class);
        if (isOcpClusterInSwitching()) {
            log.warn("Ocp cluster is in switching, just skip to sync tenants of cluster {}",
                clusterEntity.getName());
            return true;
        }
        try {
            tenantSyncService.syncAllTenant(clusterEntity.getId());
            tenantWhitelistService.syncAllTenantWhitelist(clusterEntity.getId());
            TenantSyncStatus.SyncTenant.info(
                "sync tenants success, clusterId={}, clusterName={}, obClusterId={}",
                clusterEntity.getId(),
                clusterEntity.getName(), clusterEntity.getObClusterId());
            return true;
        } catch (Exception ex) {
            // The stack trace is logged only at debug level; the sync status log below carries
            // just the message.
            log.debug(
                "Sync all tenant failed, clusterId={}, clusterName={}, obClusterId={}",
                clusterEntity.getId(), clusterEntity.getName(), clusterEntity.getObClusterId(), ex);
            // Called with the exception, so the unavailable mark is recorded from this failure.
            tenantSyncService.markSysTenantUnavailable(clusterEntity.getId(), true, ex);
            TenantSyncStatus.SyncTenant.info(
                "sync tenants failed, clusterId={}, clusterName={}, obClusterId={}, message={}",
                clusterEntity.getId(), clusterEntity.getName(), clusterEntity.getObClusterId(),
                ex.getMessage());
            return false;
        }
    }
}
