package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.TenantSyncService;
import com.veldevel.ocp.obops.tenant.TenantWhitelistService;

import lombok.extern.slf4j.Slf4j;

/**
 * Syncs the tenants and their whitelists of one cluster: the element of CLUSTER_IDS the task was
 * split on. A failure marks the cluster's sys tenant unavailable and fails the subtask.
 */
@Slf4j
public class SyncAllTenantInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Sync tenant information of cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        Long clusterId = Long.parseLong(c.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue()));
        TenantSyncService tenantSyncService = BeanUtils.getBean(TenantSyncService.class);
        try {
            tenantSyncService.syncAllTenant(clusterId);
            BeanUtils.getBean(TenantWhitelistService.class).syncAllTenantWhitelist(clusterId);
        } catch (RuntimeException ex) {
            tenantSyncService.markSysTenantUnavailable(clusterId, true, ex);
            throw ex;
        }
        log.info("Tenants of cluster {} synced", clusterId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
