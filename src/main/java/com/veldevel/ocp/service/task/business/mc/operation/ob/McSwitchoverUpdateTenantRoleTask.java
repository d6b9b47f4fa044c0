/*
 * Swaps tenant roles in a switchover. The former primary tenant is marked STANDBY and the standby
 * tenant is marked PRIMARY, and the demotion happens before the promotion. Each tenant's role is
 * written twice: once in the store that belongs to the tenant, and once in the leader's
 * multi-cluster records, keyed by OCP cluster id and tenant id. The context must provide
 * PRIMARY_TENANT_ID and a JSON-encoded McTenantKey under STANDBY_TENANT_MC_TENANT_KEY.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.ObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McSwitchoverUpdateTenantRoleTask implements Subtask {
    @Override
    public String getName() {
        return "Update tenant role in meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long primaryTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID);
        String mcTenantKeyJson = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_MC_TENANT_KEY);
        // The standby key is stored as JSON. It carries the id of the OCP cluster that owns the
        // standby tenant and the tenant id, and both are used below.
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();

        // This is the manager for the OCP cluster that hosts the standby tenant, which may be a
        // cluster other than this one, so the promotion goes through it and not through the local
        // DAO.
        ObTenantOperationManager obTenantOperationManager =
                OcpMultiClusterOperationManagers.getObTenantOperationManager(mcTenantKey.getOcpClusterId());
        OcpClusterManager ocpClusterManager = Beans.ocpClusterManager();
        // The primary tenant's multi-cluster record is keyed by the current OCP cluster id, so the
        // primary is treated as local.
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();

        log.info("Begin to update primary tenant {} role to STANDBY", primaryTenantId);
        // The local meta row is written first and the leader record second. If the second call
        // throws, the local row already says STANDBY and the standby has not yet been promoted.
        tenantDaoManager.updateRole(primaryTenantId, TenantRole.STANDBY);
        mcObTenantOperationManager.updateTenantRole(currentOcpClusterId, primaryTenantId, TenantRole.STANDBY);
        log.info("Success to update primary tenant {} role to STANDBY", primaryTenantId);

        log.info("Begin to update standby tenant {} role to PRIMARY", mcTenantKey);
        // The promotion uses the same two-step order: the owning cluster's record first, then the
        // leader's record.
        obTenantOperationManager.updateTenantRole(mcTenantKey.getTenantId(), TenantRole.PRIMARY);
        mcObTenantOperationManager.updateTenantRole(mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId(),
                TenantRole.PRIMARY);
        log.info("SUCCESS to update standby tenant {} role to PRIMARY", mcTenantKey);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Returns the context unchanged and writes no role back.
        return ctx;
    }

    @Override
    public void cancel() {}
}
