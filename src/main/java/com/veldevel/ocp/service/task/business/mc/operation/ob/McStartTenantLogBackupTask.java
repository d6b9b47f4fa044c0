/*
 * Starts log backup for the tenant named by the multi-cluster key in the context, then waits until
 * that tenant shows a running log backup task. The start command goes through a backup accessor
 * built from tenant connect properties. The check goes through a tenant operator on the tenant's
 * OB cluster, which is found via the leader tenant manager.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McConnectPropertiesBuilder;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.TenantOperator;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McStartTenantLogBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Start log backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    /**
     * run completes only after waitForLogBackupStarted returns, so success means a doing log
     * backup task was observed, not just that the start command was accepted.
     */
    @Override
    public Context run(Context ctx) {
        String mcTenantKeyJson = ContextUtils.getContextValue(ctx, ContextKey.START_LOG_BACKUP_MC_TENANT_KEY);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
        log.info("Begin to start log backup for tenant {}", mcTenantKey);
        BackupAccessorFactory accessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);
        McConnectPropertiesBuilder connectPropertiesBuilder = BeanUtils.getBean(McConnectPropertiesBuilder.class);
        ConnectProperties connectProperties = connectPropertiesBuilder.buildTenantConnectProperties(
                mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId());
        BackupAccessor backupAccessor = accessorFactory.createBackupObAccessor(connectProperties).backup();
        backupAccessor.startLogBackup();
        waitForLogBackupStarted(mcTenantKey);
        log.info("Success to start log backup for tenant {}", mcTenantKeyJson);
        return ctx;
    }

    /**
     * Polls getDoingLogBackupTask with the tenant's OB tenant id, not the OCP tenant id from the
     * key, and counts a present task as success. The predicate pass -> pass ends the retry on the
     * first true result, and the last two arguments bound the retry.
     */
    private void waitForLogBackupStarted(McTenantKey mcTenantKey) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(mcTenantKey.getOcpClusterId(),
                mcTenantKey.getTenantId());
        McObClusterOperatorFactory mcObClusterOperatorFactory =
                BeanUtils.getBean(McObClusterOperatorFactory.class);
        TenantOperator tenantOperator = mcObClusterOperatorFactory.createObOperator(mcObTenant.getClusterName())
                .tenant();
        Retry.executeUntilWithLimit(
                () -> {
                    Optional<ObLogBackupTask> task = tenantOperator.getDoingLogBackupTask(mcObTenant.getObTenantId());
                    return task.isPresent();
                }, pass -> pass, 10, 50);
    }

    /**
     * Nothing is undone here; log backup started by run stays as it is.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // no impl
    }
}
