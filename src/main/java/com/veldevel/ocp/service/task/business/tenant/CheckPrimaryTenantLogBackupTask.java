/*
 * Requires that the primary tenant of a standby setup has a log backup task in progress, and fails
 * with OB_STANDBY_RECOVERY_DELAY_LOG_BACKUP_NOT_ON otherwise. run takes one of two paths. When the
 * context holds a multi-cluster primary key, checkMcPrimaryTenant resolves the tenant through the
 * multi-cluster operation manager and builds an operator by cluster name. Otherwise the primary
 * tenant is loaded from the meta DB by id and the operator is built by cluster id. Both paths
 * apply the same getDoingLogBackupTask check.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

public class CheckPrimaryTenantLogBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Check primary tenant log backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        // The multi-cluster key takes precedence: when it is present, PRIMARY_TENANT_ID is never
        // read, so it need not be set.
        if (ctx.contains(ContextKey.MC_PRIMARY_TENANT_KEY_ID)) {
            checkMcPrimaryTenant(ctx);
            return ctx;
        }

        Long primaryTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.PRIMARY_TENANT_ID);
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(primaryTenantId);
        // check primary tenant log backup task is on
        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(primary.getClusterId());
        // A present Optional means a log backup task is running; an empty one makes require throw,
        // with the tenant name as the message argument.
        boolean logBackupOn = tenantOperator.getDoingLogBackupTask(primary.getObTenantId()).isPresent();
        ExceptionUtils.require(logBackupOn, ErrorCodes.OB_STANDBY_RECOVERY_DELAY_LOG_BACKUP_NOT_ON, primary.getName());
        return ctx;
    }

    private void checkMcPrimaryTenant(Context ctx) {
        // The key is stored as JSON and carries both the OCP cluster id and the tenant id needed
        // for the lookup below.
        McTenantKey primaryKey = JsonUtils.fromJson(ctx.get(ContextKey.MC_PRIMARY_TENANT_KEY_ID), McTenantKey.class);
        McObTenantOperationManager tenantOperationManager = OcpMultiClusterOperationManagers.
                getMcObTenantOperationManagerPreferLeader();
        McObTenant primary = tenantOperationManager.getMcObTenant(primaryKey.getOcpClusterId(), primaryKey.getTenantId());
        McObClusterOperatorFactory operatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        // Here the operator is built from the cluster name held by McObTenant, not from a meta DB
        // cluster id as in run.
        TenantOperator tenantOperator = operatorFactory.createObOperator(primary.getClusterName()).tenant();
        boolean logBackupOn = tenantOperator.getDoingLogBackupTask(primary.getObTenantId()).isPresent();
        ExceptionUtils.require(logBackupOn, ErrorCodes.OB_STANDBY_RECOVERY_DELAY_LOG_BACKUP_NOT_ON,
                primary.getTenantName());
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // not support
    }

    @Override
    public boolean disregardable() {
        // Overridden to true, so the task runtime sees this check as disregardable, unlike the
        // other subtasks shown.
        return true;
    }
}
