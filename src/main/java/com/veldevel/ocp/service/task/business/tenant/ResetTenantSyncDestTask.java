/*
 * Clears the sync standby destination of one tenant as a single task step. run reads the tenant id
 * from the context and loads the tenant record to get its name and cluster id. It then builds a
 * tenant operator for that cluster and asks it to reset the destination by tenant name. The
 * context is returned unchanged, and rollback only logs.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ResetTenantSyncDestTask implements Subtask {
    private static final String TASK_NAME = "Reset tenant sync standby dest";
    private static final int DEFAULT_TIMEOUT_SECONDS = 300;

    public String getName() {
        return TASK_NAME;
    }

    @Override
    public int getDefaultTimeout() {
        // Default limit of 300 seconds for this step.
        return DEFAULT_TIMEOUT_SECONDS;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // The stored record supplies both the name the operator acts on and the cluster that
        // selects which operator to build.
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        String tenantName = tenantEntity.getName();
        Long clusterId = tenantEntity.getClusterId();
        log.info("Begin to reset tenant {} sync standby dest.", tenantName);
        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(clusterId);
        tenantOperator.resetSyncStandbyDest(tenantName);
        log.info("Finish to reset tenant {} sync standby dest.", tenantName);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {}
}
