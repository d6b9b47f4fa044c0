/*
 * Checks the preconditions for standby tenant work and submits that work as tasks. Metadb tenants
 * come from TenantDaoManager. A tenant's backup and log state is read from the McObTenant fetched
 * for the current OCP cluster, and a standby's log restore state is read live through a tenant
 * operator. Full backup, disconnection and standby creation are each submitted to
 * TaskInstanceManager with a Context that carries ids and JSON-serialized parameters. The check
 * methods return nothing on success and throw through ExceptionUtils when a condition fails.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McTenantBackupHelper;
import com.veldevel.ocp.ha.mc.McTenantOperationHelper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.model.BackupStorageInfo;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.tenant.task.DisconnectStandbyTenantTask;
import com.veldevel.ocp.obops.tenant.task.RunTenantFullBackupTask;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.business.mc.operation.ob.McRestoreStandbyTenantTask;
import com.veldevel.ocp.service.task.business.tenant.CreateResourcePoolTask;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantTask;
import com.veldevel.ocp.service.task.business.tenant.CreateStandbyTenantUserTask;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Standby tenants and their primaries.
 */
@Service
public class TenantStandbyService {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * Submits a full backup of the tenant; the task runs on its own.
     */
    public TaskInstance startFullBackup(Long tenantId) {
        // Only the id goes into the context; the tenant is not looked up here, so an unknown id is
        // not rejected before submission.
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, tenantId);
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name("Full backup tenant")
                .andThen(new RunTenantFullBackupTask())
                .build(), context);
    }

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private OcpClusterManager ocpClusterManager;

    @Autowired
    private McObTenantOperationManager mcObTenantOperationManager;

    @Autowired
    private McTenantBackupHelper mcTenantBackupHelper;

    @Autowired
    private McTenantOperationHelper mcTenantOperationHelper;

    @Autowired
    private UserObOperatorFactory userObOperatorFactory;

    /**
     * The standby tenant has a primary; returns the primary's id.
     */
    public Long checkRebuildStandbyTenantPreconditions(Long standbyTenantId) {
        // A missing tenant throws NotFoundException here, before the primary check is made.
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        ExceptionUtils.require(standby.getPrimaryTenant() != null,
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND, standbyTenantId);
        // This is the direct primary, not the root of the chain that findRootPrimaryTenant would
        // walk.
        return standby.getPrimaryTenant().getId();
    }

    /**
     * The standby tenant lies in the cluster and has a primary; returns the primary's id.
     */
    public Long checkRebuildStandbyTenantCreationPreconditions(Long standbyClusterId, Long standbyTenantId) {
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        // A tenant in another cluster fails with an illegal-argument error naming
        // "standbyClusterId", checked before the primary; the delegate loads the tenant a second
        // time.
        ExceptionUtils.illegalArgs(standby.getClusterId().equals(standbyClusterId), "standbyClusterId");
        return checkRebuildStandbyTenantPreconditions(standbyTenantId);
    }

    /**
     * The tenant backs up physically and its log backup storage is recorded.
     */
    public void checkLogBackupPreconditions(Long tenantId) {
        // mcObTenant throws NotFoundException when the metadb has no such tenant.
        McObTenant tenant = mcObTenant(tenantId);
        // A tenant without a physical backup strategy is rejected before its log backup config is
        // read.
        ExceptionUtils.require(mcTenantBackupHelper.hasRemoteTenantPhysicalBackupStrategy(tenant),
                ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);
        BackupConfig logBackupConfig = mcTenantBackupHelper.getRemoteTenantLogBackupConfig(tenant);
        // A missing config and a config with a blank log backup URL fail with the same error code.
        ExceptionUtils.require(logBackupConfig != null && StringUtils.isNotBlank(logBackupConfig.getLogBackupUrl()),
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, tenantId);
    }

    /**
     * The tenant still holds all its log, so a standby can be built from it over the network.
     */
    public void checkTenantLogComplete(Long tenantId) {
        McObTenant tenant = mcObTenant(tenantId);
        // A null answer counts as incomplete, because only Boolean.TRUE passes.
        ExceptionUtils.require(Boolean.TRUE.equals(mcTenantOperationHelper.isTenantLogComplete(tenant)),
                ErrorCodes.OB_STANDBY_TENANT_NETWORK_DIRECT_CREATE_NOT_SUPPORTED, tenant.getTenantName());
    }

    /**
     * Where the tenant's backups go; null when no backup storage is recorded for it.
     */
    public BackupStorageDisplayInfo getBackupStorageDisplayInfo(Long tenantId) {
        // An empty Optional becomes null, and that null is returned to the caller.
        McTenantBackupHelper.BackupStorageConfigSnapshot storageConfig =
                mcTenantBackupHelper.getRemoteTenantBackupStorageConfig(mcObTenant(tenantId)).orElse(null);
        if (storageConfig == null) {
            return null;
        }
        // The data backup config must be non-null, because toBackupStorageInfo reads from it
        // directly; with INDEPENDENT log storage the log storage is reported separately, and with
        // any other mode it is left null.
        return BackupStorageDisplayInfo.builder()
                .logStorageMode(storageConfig.getLogStorageMode().name())
                .backupStorageBaseInfo(toBackupStorageInfo(storageConfig.getDataBackupConfig()))
                .logBackupStorageBaseInfo(storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT
                        ? toBackupStorageInfo(storageConfig.getLogBackupConfig()) : null)
                .build();
    }

    /**
     * Submits the task that takes the standby tenant out of its primary's standby relation.
     */
    public TaskInstance disconnectStandbyTenant(Long standbyTenantId) {
        // As with the full backup, only the standby's id is put into the context, and it is not
        // checked here.
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, standbyTenantId);
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name("Disconnect standby tenant")
                .andThen(new DisconnectStandbyTenantTask())
                .build(), context);
    }

    /**
     * Records the standby tenant in the cluster and submits its creation: the read-only user on the
     * primary and the resource pools, then the standby either built from the primary over the
     * network or restored from the primary's backups (log backup transport, or a restore asked for).
     */
    public TaskInstance createStandbyTenant(Long standbyClusterId, CreateStandbyTenantParam param) {
        // The primary must exist; its mode is copied to the standby, and its id goes into the task
        // context.
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(param.getPrimaryTenantId());
        ObTenantEntity standby = new ObTenantEntity();
        standby.setObCluster(clusterDaoManager.nullSafeGetCluster(standbyClusterId));
        standby.setName(param.getName());
        standby.setMode(primary.getMode());
        // The role and status are set on the new row before any task runs, so the standby is
        // listed as a NORMAL STANDBY tenant while its creation is still in progress.
        standby.setRole(TenantRole.STANDBY);
        standby.setStatus(TenantStatus.NORMAL);
        standby.setLocality(TenantUtils.buildLocality(param.getZones()));
        standby.setPrimaryZone(param.getPrimaryZone());
        standby.setPrimaryTenant(primary);

        // A LOG_BACKUP transport always means a restore; any other transport restores only when
        // restoreTenant is exactly TRUE, so a null flag means building over the network.
        boolean restore = LogTransportMode.LOG_BACKUP.equals(param.getLogTransportMode())
                || Boolean.TRUE.equals(param.getRestoreTenant());
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, standbyClusterId);
        context.put(ContextKey.PRIMARY_TENANT_ID, primary.getId());
        if (restore) {
            if (param.getPrimaryOcpClusterId() == null) {
                // This fills the param itself, so the JSON written into the context below carries
                // the OCP cluster id.
                param.setPrimaryOcpClusterId(ocpClusterManager.getCurrentOcpClusterId());
            }
            // The backup configs are always read for the current OCP cluster, whatever primary OCP
            // cluster id the param names.
            McObTenant primaryTenant = mcObTenant(primary.getId());
            // A config passed in the param serves as both the data config and the log config;
            // without one, each is read from the primary separately.
            BackupConfig dataBackupConfig = param.getBackupConfig() != null ? param.getBackupConfig()
                    : mcTenantBackupHelper.getRemoteTenantBackupConfig(primaryTenant);
            BackupConfig logBackupConfig = param.getBackupConfig() != null ? param.getBackupConfig()
                    : mcTenantBackupHelper.getRemoteTenantLogBackupConfig(primaryTenant);
            // If either config is missing, the method throws here, before the standby row is
            // saved.
            ExceptionUtils.require(dataBackupConfig != null && logBackupConfig != null,
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET, primary.getId());
            context.put(ContextKey.BACKUP_CONFIG_JSON, JsonUtils.toJsonString(dataBackupConfig));
            BackupConfigContextUtils.putLogBackupConfig(context, logBackupConfig);
        }
        // Saved once the primary's backups are known to be there, so a refused restore leaves no
        // standby tenant behind.
        tenantDaoManager.saveTenant(standby);
        // The id is read from the entity after saveTenant, once the new row has been written.
        context.put(ContextKey.TENANT_ID, standby.getId());
        // The param is serialized only after the optional change above, so the task receives the
        // filled OCP cluster id.
        context.put(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON, JsonUtils.toJsonString(param));
        // The user and pool steps always run; of the last two steps, one gets the flag true and
        // the other false, depending on restore.
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name("Create standby tenant")
                .andThen(new CreateStandbyTenantUserTask())
                .andThen(new CreateResourcePoolTask())
                .andThen(new CreateStandbyTenantTask(), !restore)
                .andThen(new McRestoreStandbyTenantTask(), restore)
                .build(), context);
    }

    /**
     * Every log stream of the standby tenant restores the primary's log normally.
     */
    public void verifyStandbyTenantLogSyncNormal(Long standbyTenantId) {
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        // This queries the standby's cluster directly, using the tenant id inside the cluster
        // rather than the metadb id.
        List<ObLsLogRestoreStatus> statuses = userObOperatorFactory.createTenantOperator(standby.getClusterId())
                .getLogRestoreStatus(standby.getObTenantId());
        // A null result is treated as an empty list, so a standby with no log streams reported
        // passes the check.
        List<ObLsLogRestoreStatus> abnormal = statuses == null ? List.of() : statuses.stream()
                .filter(status -> !status.getSyncStatus().isNormal()).collect(Collectors.toList());
        // If any log stream is not in a normal sync state, this fails with the tenant name and the
        // abnormal statuses.
        ExceptionUtils.unExpected(abnormal.isEmpty(), "log sync of standby tenant is not normal",
                standby.getName(), abnormal);
    }

    private McObTenant mcObTenant(Long tenantId) {
        // The result is discarded; the call only makes an unknown tenant throw NotFoundException
        // before the remote lookup.
        tenantDaoManager.nullSafeGetTenant(tenantId);
        return mcObTenantOperationManager.getMcObTenant(ocpClusterManager.getCurrentOcpClusterId(), tenantId);
    }

    private BackupStorageInfo toBackupStorageInfo(BackupConfig backupConfig) {
        BackupStorageInfo info = new BackupStorageInfo();
        // Only the storage type and URL are copied from the backup config.
        info.setBackupStorageType(backupConfig.getBackupStorageType());
        info.setStorageUrl(backupConfig.getStorageUrl());
        return info;
    }
}
