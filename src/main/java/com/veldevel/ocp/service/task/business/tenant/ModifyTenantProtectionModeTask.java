/*
 * Sets a tenant's protection mode from the TARGET_PROTECTION_MODE text in the context. The tenant
 * entity supplies the cluster, which is used to build the operator, and the tenant name, which the
 * operator acts on. Rollback is prohibited and does nothing.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyTenantProtectionModeTask implements Subtask {

    @Override
    public String getName() {
        return "Modify tenant protection mode";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        // fromText turns the stored context string into the enum; whatever it does with unknown
        // text reaches this task unchanged.
        TenantProtectionMode protectionMode = TenantProtectionMode
            .fromText(ContextUtils.getContextValue(ctx, ContextKey.TARGET_PROTECTION_MODE));

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(tenantId);

        UserObOperatorFactory obOperatorFactory = Beans.userObOperatorFactory();
        // The operator is bound to the cluster recorded on the tenant entity, not to a CLUSTER_ID
        // context key.
        TenantOperator tenantOperator = obOperatorFactory.createTenantOperator(tenant.getClusterId());
        tenantOperator.modifyProtectionMode(tenant.getName(), protectionMode);
        // This is logged only after modifyProtectionMode returns, since any exception it throws
        // skips it.
        log.info("Modify tenant protection mode to {} success", protectionMode.getValue());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
