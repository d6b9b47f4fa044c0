package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Enables the arbitration service for the tenant, by name, through an operator for its cluster,
 * and records it on the tenant's metadb row.
 * Rollback is a no-op and is prohibited, so the service stays enabled if a later step fails.
 */
@Slf4j
public class EnableTenantArbitrationTask implements Subtask {
    @Override
    public String getName() {
        return "Enable tenant arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        log.info("Begin to enable tenant {} arbitration service", tenant.getName());
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ArbitrationOperator arbitrationOperator = userObOperatorFactory.createArbitrationOperator(tenant.getClusterId());
        arbitrationOperator.enableArbitrationService(tenant.getName());
        Beans.tenantDaoManager().updateArbitrationStatus(List.of(tenantId), TenantArbitrationStatus.ENABLED);
        log.info("Success to execute enable tenant {} arbitration service", tenant.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}

}
