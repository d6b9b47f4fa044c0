/*
 * Decides, for each step of rebuilding a standby tenant, whether the work runs through the local
 * TenantStandbyService or through the multi-cluster services, and returns tenant keys, display
 * objects or submitted tasks. When multi-cluster mode is off, every call goes to the local
 * service, and any McTenantKey returned carries a null OCP cluster id. When it is on,
 * findPrimaryTenantKey reads the standby tenant's record in the current OCP cluster to learn where
 * its primary lives, and isRemote compares a key's OCP cluster with the current one to pick a
 * path. Multi-cluster beans come from ObjectProviders and are fetched on each call, so they may be
 * missing; the accessor helpers at the end turn a missing bean into a COMMON_NOT_FOUND error.
 */
package com.veldevel.ocp.service.sop.operation;

import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObTenantStandbyService;
import com.veldevel.ocp.ha.mc.McTenantBackupHelper;
import com.veldevel.ocp.ha.mc.McTenantOperationHelper;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.BackupStorageDisplayInfo;
import com.veldevel.ocp.obops.tenant.model.BackupStorageInfo;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.service.task.business.mc.operation.ob.RemoteStartTenantFullBackupTask;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RebuildStandbyTenantOperationServiceImpl implements RebuildStandbyTenantOperationService {

    /**
     * Single-cluster implementation, used when multi-cluster mode is off and whenever the relevant
     * tenant is in the current OCP cluster.
     */
    private final TenantStandbyService localService;
    private final OcpClusterProperty ocpClusterProperty;
    /**
     * These optional beans are resolved lazily on each use, so this class can be built even when
     * no multi-cluster support is present.
     */
    private final ObjectProvider<OcpClusterManager> ocpClusterManagerProvider;
    private final ObjectProvider<McObTenantStandbyService> mcStandbyServiceProvider;
    private final ObjectProvider<McTenantBackupHelper> mcTenantBackupHelperProvider;
    private final ObjectProvider<McTenantOperationHelper> mcTenantOperationHelperProvider;
    private final TaskInstanceManager taskInstanceManager;
    private final TenantDaoManager tenantDaoManager;

    @Override
    public McTenantKey checkRebuildStandbyTenantPreconditions(Long standbyTenantId) {
        // Single-cluster mode: the local check returns the primary tenant id, which is wrapped
        // with a null OCP cluster id so isRemote treats it as local.
        if (!isMultiClusterEnabled()) {
            return new McTenantKey(null, localService.checkRebuildStandbyTenantPreconditions(standbyTenantId));
        }

        McTenantKey primaryKey = findPrimaryTenantKey(standbyTenantId);
        // Which precondition check runs depends on where the primary lives, but the primary key
        // found above is returned on both paths.
        if (!isRemote(primaryKey)) {
            localService.checkRebuildStandbyTenantPreconditions(standbyTenantId);
        } else {
            mcStandbyService().checkRebuildStandbyTenantPreconditions(standbyTenantId);
        }

        return primaryKey;
    }

    @Override
    public McTenantKey checkRebuildStandbyTenantPreconditions(McTenantKey standbyTenantKey) {
        if (!isMultiClusterEnabled()) {
            return new McTenantKey(null, localService.checkRebuildStandbyTenantPreconditions(
                    standbyTenantKey.getTenantId()));
        }

        // A local standby goes through the Long overload, which resolves and returns the standby's
        // primary key; a remote one is checked by the OCP cluster that owns it.
        if (!isRemote(standbyTenantKey)) {
            return checkRebuildStandbyTenantPreconditions(standbyTenantKey.getTenantId());
        }

        return mcStandbyService().checkRebuildStandbyTenantPreconditions(
                standbyTenantKey.getOcpClusterId(), standbyTenantKey.getTenantId());
    }

    @Override
    public McTenantKey checkRebuildStandbyTenantCreationPreconditions(Long standbyClusterId, Long standbyTenantId) {
        if (!isMultiClusterEnabled()) {
            return new McTenantKey(null, localService.checkRebuildStandbyTenantCreationPreconditions(
                    standbyClusterId, standbyTenantId));
        }

        McTenantKey primaryKey = findPrimaryTenantKey(standbyTenantId);
        // With a remote primary, the multi-cluster service's key is returned instead of the one
        // found here.
        if (isRemote(primaryKey)) {
            return mcStandbyService().checkRebuildStandbyTenantCreationPreconditions(
                    standbyClusterId, standbyTenantId);
        }

        localService.checkRebuildStandbyTenantCreationPreconditions(standbyClusterId, standbyTenantId);
        return primaryKey;
    }

    @Override
    public RebuildStandbyTenantOperationObjects resolveRebuildStandbyTenantOperationObjects(Long standbyClusterId,
            Long standbyTenantId) {
        if (!isMultiClusterEnabled()) {
            // The local precondition check also yields the primary tenant id that is loaded next.
            Long primaryTenantId = localService.checkRebuildStandbyTenantPreconditions(standbyTenantId);
            ObTenantEntity standbyTenant = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
            ObTenantEntity primaryTenant = tenantDaoManager.nullSafeGetTenant(primaryTenantId);
            // Single-cluster results leave primaryOcpClusterId unset, unlike the multi-cluster
            // build below.
            return RebuildStandbyTenantOperationObjects.builder()
                    .oldStandbyTenant(formatNameAndId(standbyTenant.getName(), standbyTenant.getId()))
                    .oldStandbyTenantName(standbyTenant.getName())
                    .oldStandbyCluster(formatNameAndId(standbyTenant.getObCluster().getName(),
                            standbyTenant.getObCluster().getId()))
                    .oldStandbyClusterName(standbyTenant.getObCluster().getName())
                    .primaryTenant(formatNameAndId(primaryTenant.getName(), primaryTenant.getId()))
                    .primaryTenantName(primaryTenant.getName())
                    .primaryTenantId(primaryTenant.getId())
                    .primaryCluster(formatNameAndId(primaryTenant.getObCluster().getName(),
                            primaryTenant.getObCluster().getId()))
                    .primaryClusterName(primaryTenant.getObCluster().getName())
                    .primaryClusterId(primaryTenant.getObCluster().getId())
                    .build();
        }

        // Running the full precondition check here means that resolving display objects fails
        // under the same conditions a rebuild would.
        McTenantKey primaryKey = checkRebuildStandbyTenantPreconditions(standbyTenantId);
        Long currentOcpClusterId = currentOcpClusterId();
        // The standby is always looked up in the current OCP cluster, and the primary in the
        // cluster named by its key.
        McObTenant standbyTenant = mcTenantManager().getMcObTenant(currentOcpClusterId, standbyTenantId);
        McObTenant primaryTenant = mcTenantManager().getMcObTenant(primaryKey.getOcpClusterId(),
                primaryKey.getTenantId());
        ExceptionUtils.require(standbyTenant != null && primaryTenant != null,
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                new Object[] {standbyTenantId});

        McObClusterOperationManager clusterManager = OcpMultiClusterOperationManagers
                .getLeaderMcObClusterOperationManager();
        // The standby cluster is matched by OCP cluster id and OCP-side cluster id, but the
        // primary cluster is matched only by the cluster name taken from the primary tenant
        // record.
        McObCluster standbyCluster = clusterManager.getMcObClusterByOcpClusterIdAndOcpObClusterId(
                currentOcpClusterId, standbyClusterId);
        McObCluster primaryCluster = clusterManager.getPrimaryMcObClusterByName(primaryTenant.getClusterName());
        ExceptionUtils.require(standbyCluster != null && primaryCluster != null,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {"OB cluster"});

        // Each "...Tenant" and "...Cluster" field holds a name:id label from formatNameAndId, and
        // separate fields carry the bare name and id.
        return RebuildStandbyTenantOperationObjects.builder()
                .oldStandbyTenant(formatNameAndId(standbyTenant.getTenantName(), standbyTenant.getTenantId()))
                .oldStandbyTenantName(standbyTenant.getTenantName())
                .oldStandbyCluster(formatNameAndId(standbyCluster.getObClusterName(),
                        standbyCluster.getOcpObClusterId()))
                .oldStandbyClusterName(standbyCluster.getObClusterName())
                .primaryTenant(formatNameAndId(primaryTenant.getTenantName(), primaryTenant.getTenantId()))
                .primaryTenantName(primaryTenant.getTenantName())
                .primaryTenantId(primaryTenant.getTenantId())
                .primaryCluster(formatNameAndId(primaryCluster.getObClusterName(),
                        primaryCluster.getOcpObClusterId()))
                .primaryClusterName(primaryCluster.getObClusterName())
                .primaryClusterId(primaryCluster.getOcpObClusterId())
                .primaryOcpClusterId(primaryTenant.getOcpClusterId())
                .build();
    }

    @Override
    public void checkLogBackupPreconditions(McTenantKey primaryTenantKey) {
        // A key with a null OCP cluster id counts as local, so single-cluster keys take this path.
        if (!isRemote(primaryTenantKey)) {
            localService.checkLogBackupPreconditions(primaryTenantKey.getTenantId());
            return;
        }

        // The remote checks run in order: physical backup strategy, then data backup config, then
        // log backup config. The first one that fails decides the error code.
        McObTenant primary = mcTenantManager().getMcObTenant(primaryTenantKey.getOcpClusterId(),
                primaryTenantKey.getTenantId());
        ExceptionUtils.require(mcTenantBackupHelper().hasRemoteTenantPhysicalBackupStrategy(primary),
                ErrorCodes.BACKUP_LOGICAL_NOT_SUPPORT_TENANT_BACKUP);

        BackupConfig backupConfig = mcTenantBackupHelper().getRemoteTenantBackupConfig(primary);
        ExceptionUtils.require(backupConfig != null, ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                new Object[] {primaryTenantKey.getTenantId()});

        BackupConfig logBackupConfig = mcTenantBackupHelper().getRemoteTenantLogBackupConfig(primary);
        // The log backup config passes only with a non-blank log backup URL and a storage type. A
        // missing config and an incomplete one report the same error.
        ExceptionUtils.require(logBackupConfig != null && StringUtils.isNotBlank(logBackupConfig.getLogBackupUrl())
                        && logBackupConfig.getBackupStorageType() != null,
                ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                new Object[] {primaryTenantKey.getTenantId()});
    }

    @Override
    public void checkPrimaryTenantLogComplete(McTenantKey primaryTenantKey) {
        if (!isRemote(primaryTenantKey)) {
            localService.checkTenantLogComplete(primaryTenantKey.getTenantId());
            return;
        }

        McObTenant primary = mcTenantManager().getMcObTenant(primaryTenantKey.getOcpClusterId(),
                primaryTenantKey.getTenantId());
        ExceptionUtils.require(primary != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                new Object[] {primaryTenantKey.getTenantId()});
        // Boolean.TRUE.equals treats a null answer from the helper as incomplete log, so the check
        // fails.
        ExceptionUtils.require(Boolean.TRUE.equals(mcTenantOperationHelper().isTenantLogComplete(primary)),
                ErrorCodes.OB_STANDBY_TENANT_NETWORK_DIRECT_CREATE_NOT_SUPPORTED,
                new Object[] {primary.getTenantName()});
    }

    @Override
    public TaskInstance startFullBackup(McTenantKey primaryTenantKey) {
        if (!isRemote(primaryTenantKey)) {
            return localService.startFullBackup(primaryTenantKey.getTenantId());
        }

        // The remote task needs a leader OCP cluster to route the call, so a missing manager or
        // leader fails before anything is submitted.
        OcpClusterManager clusterManager = ocpClusterManagerProvider.getIfAvailable();
        ExceptionUtils.require(clusterManager != null && clusterManager.getLeaderOcpCluster() != null,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {OcpClusterManager.class});

        Context context = new Context();
        context.put(ContextKey.TENANT_ID, primaryTenantKey.getTenantId());
        // Routing ids for the remote call: the leader relays it, the current cluster is the
        // caller, and the primary's OCP cluster runs the backup.
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_LEADER_ID, clusterManager.getLeaderOcpCluster().getId());
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID, clusterManager.getCurrentOcpClusterId());
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID, primaryTenantKey.getOcpClusterId());

        // Submits a one-step manual task whose only step is RemoteStartTenantFullBackupTask,
        // reading the tenant id and routing ids from the context above.
        return taskInstanceManager.submitManualTask(new TemplateBuilder()
                .name("Backup primary tenant")
                .andThen(new RemoteStartTenantFullBackupTask())
                .build(), context);
    }

    @Override
    public BackupStorageDisplayInfo getBackupStorageDisplayInfo(McTenantKey primaryTenantKey) {
        if (!isRemote(primaryTenantKey)) {
            return localService.getBackupStorageDisplayInfo(primaryTenantKey.getTenantId());
        }

        McObTenant primary = mcTenantManager().getMcObTenant(primaryTenantKey.getOcpClusterId(),
                primaryTenantKey.getTenantId());
        McTenantBackupHelper.BackupStorageConfigSnapshot storageConfig =
                mcTenantBackupHelper().getRemoteTenantBackupStorageConfig(primary).orElse(null);
        if (storageConfig == null) {
            return null;
        }

        BackupStorageInfo logBackupStorageBaseInfo = null;
        // Only INDEPENDENT log storage requires its own log backup config and shows it; in any
        // other mode the log storage info stays null.
        if (storageConfig.getLogStorageMode() == LogStorageMode.INDEPENDENT) {
            ExceptionUtils.require(storageConfig.getLogBackupConfig() != null,
                    ErrorCodes.OB_STANDBY_TENANT_LOG_BACKUP_CONFIG_NOT_SET,
                    new Object[] {primaryTenantKey.getTenantId()});
            logBackupStorageBaseInfo = toDisplayBackupStorageInfo(storageConfig.getLogBackupConfig());
        }

        return BackupStorageDisplayInfo.builder()
                .logStorageMode(storageConfig.getLogStorageMode().name())
                .backupStorageBaseInfo(toDisplayBackupStorageInfo(storageConfig.getDataBackupConfig()))
                .logBackupStorageBaseInfo(logBackupStorageBaseInfo)
                .build();
    }

    /**
     * Copies only the storage type and URL from a backup config into a display object; no other
     * fields of the config are carried over.
     */
    private BackupStorageInfo toDisplayBackupStorageInfo(BackupConfig backupConfig) {
        BackupStorageInfo backupStorageInfo = new BackupStorageInfo();
        backupStorageInfo.setBackupStorageType(backupConfig.getBackupStorageType());
        backupStorageInfo.setStorageUrl(backupConfig.getStorageUrl());
        return backupStorageInfo;
    }

    @Override
    public TaskInstance createStandbyTenant(Long standbyClusterId, CreateStandbyTenantParam param) {
        // Unlike the other routed calls, a missing multi-cluster standby service falls back to the
        // local service instead of failing.
        if (!isMultiClusterEnabled() || mcStandbyServiceProvider.getIfAvailable() == null) {
            return localService.createStandbyTenant(standbyClusterId, param);
        }
        return mcStandbyService().createStandbyTenant(standbyClusterId, param);
    }

    @Override
    public void verifyStandbyTenantLogSyncNormal(McTenantKey standbyTenantKey) {
        // Routing here uses the standby tenant's own location, not its primary's.
        if (!isRemote(standbyTenantKey)) {
            localService.verifyStandbyTenantLogSyncNormal(standbyTenantKey.getTenantId());
            return;
        }
        mcStandbyService().verifyStandbyTenantLogSyncNormal(
                standbyTenantKey.getOcpClusterId(), standbyTenantKey.getTenantId());
    }

    /**
     * Reads the standby's record from the current OCP cluster through the leader's tenant manager.
     * It fails if the record, its primary tenant id or its primary's OCP cluster id is absent, so
     * the returned key always has both parts set.
     */
    private McTenantKey findPrimaryTenantKey(Long standbyTenantId) {
        Long currentOcpClusterId = currentOcpClusterId();
        McObTenant standby = mcTenantManager().getMcObTenant(currentOcpClusterId, standbyTenantId);
        ExceptionUtils.require(standby != null && standby.getPrimaryTenantId() != null
                        && standby.getPrimaryTenantOcpClusterId() != null,
                ErrorCodes.OB_STANDBY_TENANT_PRIMARY_TENANT_NOT_FOUND,
                new Object[] {standbyTenantId});
        return new McTenantKey(standby.getPrimaryTenantOcpClusterId(), standby.getPrimaryTenantId());
    }

    /**
     * Plain concatenation, e.g. ("t1", 1001) gives "t1:1001"; a null name gives "null:1001".
     */
    private String formatNameAndId(String name, Long id) {
        return name + ":" + id;
    }

    /**
     * Remote only when both ids are known and differ. With the current cluster at 1, a key in
     * cluster 2 is remote, while a key in cluster 1 or with a null cluster id is local. The method
     * is used for standby keys as well as primary keys.
     */
    private boolean isRemote(McTenantKey primaryTenantKey) {
        Long currentOcpClusterId = currentOcpClusterId();
        return primaryTenantKey.getOcpClusterId() != null && currentOcpClusterId != null
                && !primaryTenantKey.getOcpClusterId().equals(currentOcpClusterId);
    }

    private boolean isMultiClusterEnabled() {
        return ocpClusterProperty.isMultiClusterModeEnabled();
    }

    private Long currentOcpClusterId() {
        // Null when no OcpClusterManager bean exists, which makes every key count as local in
        // isRemote.
        OcpClusterManager manager = ocpClusterManagerProvider.getIfAvailable();
        return manager == null ? null : manager.getCurrentOcpClusterId();
    }

    /**
     * Tenant lookups always go through the leader's operation manager, which holds records for all
     * OCP clusters.
     */
    private McObTenantOperationManager mcTenantManager() {
        return OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
    }

    private McObTenantStandbyService mcStandbyService() {
        McObTenantStandbyService service = mcStandbyServiceProvider.getIfAvailable();
        ExceptionUtils.require(service != null, ErrorCodes.COMMON_NOT_FOUND,
                new Object[] {McObTenantStandbyService.class});
        return service;
    }

    private McTenantBackupHelper mcTenantBackupHelper() {
        McTenantBackupHelper helper = mcTenantBackupHelperProvider.getIfAvailable();
        ExceptionUtils.require(helper != null, ErrorCodes.COMMON_NOT_FOUND,
                new Object[] {McTenantBackupHelper.class});
        return helper;
    }

    private McTenantOperationHelper mcTenantOperationHelper() {
        McTenantOperationHelper helper = mcTenantOperationHelperProvider.getIfAvailable();
        ExceptionUtils.require(helper != null, ErrorCodes.COMMON_NOT_FOUND,
                new Object[] {McTenantOperationHelper.class});
        return helper;
    }
}
