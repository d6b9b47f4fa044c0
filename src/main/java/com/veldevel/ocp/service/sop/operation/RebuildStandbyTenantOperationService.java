/*
 * Declares the steps of rebuilding a standby tenant as a contract: precondition checks, resolving
 * both tenants into one object, log-backup checks, starting a full backup, reading backup storage,
 * creating the new standby, and verifying log sync.
 */
package com.veldevel.ocp.service.sop.operation;

import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;

public interface RebuildStandbyTenantOperationService {

    // pre-conditions
    McTenantKey checkRebuildStandbyTenantPreconditions(Long oldStandbyTenantId);

    /**
     * Overload of the id-based check that starts from an existing tenant key instead.
     */
    McTenantKey checkRebuildStandbyTenantPreconditions(McTenantKey tenantKey);

    McTenantKey checkRebuildStandbyTenantCreationPreconditions(Long primaryTenantId, Long newTenantId);

    /**
     * Fills a RebuildStandbyTenantOperationObjects with both the old standby and the primary side.
     */
    RebuildStandbyTenantOperationObjects resolveRebuildStandbyTenantOperationObjects(Long primaryTenantId,
            Long oldStandbyTenantId);

    // log backup
    void checkLogBackupPreconditions(McTenantKey tenantKey);

    void checkPrimaryTenantLogComplete(McTenantKey tenantKey);

    /**
     * Returns a task instance, so the backup runs as a tracked task.
     */
    TaskInstance startFullBackup(McTenantKey tenantKey);

    // get backup dest
    BackupStorageDisplayInfo getBackupStorageDisplayInfo(McTenantKey tenantKey);

    // create standby tenant
    TaskInstance createStandbyTenant(Long primaryTenantId, CreateStandbyTenantParam param);

    // log sync
    void verifyStandbyTenantLogSyncNormal(McTenantKey standbyTenantKey);

}
