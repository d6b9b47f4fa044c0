/*
 * Points a tenant's log archive destination at the log backup storage from the context config,
 * then records that storage through the backup helper. The tenant comes from the multi-cluster key
 * in the context, and both run and rollback reach it through a backup accessor built from tenant
 * connect properties. run accepts a destination that is already present only if it equals the
 * wanted URL. When run sets the destination itself, it marks the context, and rollback acts only
 * on that mark.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.ha.mc.McConnectPropertiesBuilder;
import com.veldevel.ocp.ha.mc.McTenantBackupHelper;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McSetLogBackupDestTask implements Subtask {

    /**
     * Context key that run sets only when it wrote the destination itself; its presence tells
     * rollback there is something to undo.
     */
    private static final String SET_LOG_BACKUP_DEST_FLAG = "SET_LOG_BACKUP_FLAG";

    @Override
    public String getName() {
        return "Set log backup destination";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    /**
     * The log URL is the right element of the pair from formatBackupStorage called with true. An
     * existing destination must equal that URL exactly as a string; otherwise
     * OB_STANDBY_TENANT_LOG_BACKUP_DEST_INCONSISTENT is raised with both URLs masked. A match is
     * treated as already done.
     */
    @Override
    public Context run(Context ctx) {
        BackupConfig backupConfig = BackupConfigContextUtils.getLogBackupConfig(ctx);
        McTenantKey mcTenantKey = getStartLogBackupMcTenantKey(ctx);
        Pair<String, String> backupStorage = BackupUtils.formatBackupStorage(backupConfig, true);
        String logBackupUrl = backupStorage.getRight();
        String maskedLogBackupUrl = LogMaskUtils.mask(logBackupUrl);
        log.info("Begin to set log backup dest {} to tenant {}", maskedLogBackupUrl, mcTenantKey);
        BackupAccessor backupAccessor = buildBackupAccessor(mcTenantKey);
        Optional<String> logArchiveDest = backupAccessor.getLogArchiveDest();
        if (logArchiveDest.isPresent()) {
            ExceptionUtils.require(logArchiveDest.get().equals(logBackupUrl),
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_DEST_INCONSISTENT, mcTenantKey.getTenantId(),
                    maskedLogBackupUrl, LogMaskUtils.mask(logArchiveDest.get()));
            log.warn("Log backup dest {} is already been set to tenant {}", maskedLogBackupUrl, mcTenantKey);
        } else {
            backupAccessor.setLogArchiveDest(logBackupUrl);
            ctx.put(SET_LOG_BACKUP_DEST_FLAG, Boolean.TRUE.toString());
            log.info("Success to set log backup dest {} to tenant {}", maskedLogBackupUrl, mcTenantKey);
        }
        // save log backup storage info
        McTenantBackupHelper mcTenantBackupHelper = BeanUtils.getBean(McTenantBackupHelper.class);
        // Storage info is saved on both branches, including when the destination was found already
        // set.
        mcTenantBackupHelper.saveLogBackupStorageInfo(mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId(),
                backupConfig);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Without the mark, the destination was there before this task ran and is left untouched.
        if (ctx.get(SET_LOG_BACKUP_DEST_FLAG) != null) {
            McTenantKey mcTenantKey = getStartLogBackupMcTenantKey(ctx);
            log.warn("Rollback to remove tenant {}'s log backup dest", mcTenantKey);
            BackupAccessor backupAccessor = this.buildBackupAccessor(mcTenantKey);
            backupAccessor.setLogArchiveDest("");
            log.warn("Success to remove tenant {}'s log backup dest", mcTenantKey);
        }
        return ctx;
    }

    @Override
    public void cancel() {
        // no impl
    }

    private McTenantKey getStartLogBackupMcTenantKey(Context ctx) {
        String mcTenantKeyJson = ContextUtils.getContextValue(ctx, ContextKey.START_LOG_BACKUP_MC_TENANT_KEY);
        return JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
    }

    /**
     * Resolves connect properties for the key's OCP cluster id and tenant id, then takes the
     * backup accessor from the OB accessor that the factory creates.
     */
    private BackupAccessor buildBackupAccessor(McTenantKey mcTenantKey) {
        McConnectPropertiesBuilder connectPropertiesBuilder = BeanUtils.getBean(McConnectPropertiesBuilder.class);
        ConnectProperties connectProperties = connectPropertiesBuilder.buildTenantConnectProperties(
                mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId());
        BackupAccessorFactory accessorFactory = BeanUtils.getBean(BackupAccessorFactory.class);
        return accessorFactory.createBackupObAccessor(connectProperties).backup();
    }
}
