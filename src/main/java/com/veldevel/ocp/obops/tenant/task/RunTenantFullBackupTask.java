/*
 * Resolves the tenant from TENANT_ID and opens a backup accessor connected as the super user of
 * the tenant's mode. It then starts a full backup and polls until the cluster reports no data
 * backup task in progress. rollback returns the context untouched, so a backup that was started is
 * not stopped.
 */
package com.veldevel.ocp.obops.tenant.task;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ConnectPropertiesBuilder;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a full backup of the tenant in TENANT_ID to its data backup destination and waits until the
 * cluster no longer reports it as doing.
 */
@Slf4j
public class RunTenantFullBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Run tenant full backup";
    }

    @Override
    public int getDefaultTimeout() {
        return 24 * 60 * 60;
    }

    @Override
    public Context run(Context context) {
        Long tenantId = ContextUtils.getContextLongValue(context, ContextKey.TENANT_ID);
        ObTenantEntity tenant = BeanUtils.getBean(TenantDaoManager.class).nullSafeGetTenant(tenantId);
        // The connection properties take the tenant and its mode's super user. The third argument
        // is passed as null.
        BackupAccessor backupAccessor = BeanUtils.getBean(BackupAccessorFactory.class).createBackupObAccessor(
                BeanUtils.getBean(ConnectPropertiesBuilder.class)
                        .buildConnectProperties(tenant, tenant.getMode().getSuperUser(), null))
                .backup();
        log.info("Begin to run full backup of tenant {}", tenant.getName());
        backupAccessor.startFullBackup();
        // Each poll asks whether a data backup task is in progress, and polling ends once one is
        // not. The limits passed are 10 and 86400 / 10 = 8640, whose product equals the default
        // timeout.
        Retry.executeUntilWithLimit(() -> backupAccessor.getDoingDataBackupTask().isPresent(), doing -> !doing, 10,
                getDefaultTimeout() / 10);
        log.info("Success to run full backup of tenant {}", tenant.getName());
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
