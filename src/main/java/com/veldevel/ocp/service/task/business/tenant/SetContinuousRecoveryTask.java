/*
 * Task step that makes a standby tenant recover from its primary without limit. run loads the
 * tenant named by the context id, builds a tenant operator for the tenant's cluster, and calls
 * setUnlimitedRecovery with the tenant name. The context passes through unchanged, and rollback
 * does nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetContinuousRecoveryTask implements Subtask {
    @Override
    public String getName() {
        return "Set standby tenant continuous recovery";
    }

    @Override
    public int getDefaultTimeout() {
        // Default limit of 300 seconds for this step.
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);

        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        // The operator is chosen by the tenant's cluster id, while the command itself identifies
        // the tenant by name.
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(tenantEntity.getClusterId());
        log.info("Begin to set standby tenant {} recover from primary unlimitedly", tenantEntity.getName());
        tenantOperator.setUnlimitedRecovery(tenantEntity.getName());
        log.info("Success to set standby tenant {} recover from primary unlimitedly", tenantEntity.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
