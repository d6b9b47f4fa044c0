/*
 * Starts a physical restore of a standby tenant on the cluster in the context, from the backups of
 * a primary tenant found through the leader multi-cluster managers. run reads the create
 * parameters, resource pools and data and log backup configs from the context, resolves the
 * restore storage URLs and picks a recovery time from the primary's last recoverable section. It
 * then builds one ObRestoreOption, hands it to the backup operator and writes the restore job id
 * back to the context. rollback drops any tenant that already carries the requested name.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.RealRecoverableTimeInterval;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.internal.util.JsonUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.ha.mc.McTenantBackupHelper;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.util.BackupUtils;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.BackupConfigContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McRestoreStandbyTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Restore standby tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    /**
     * Issues the restore request and returns without waiting for the restore to finish; the only
     * output is the restore job id put into the context.
     */
    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String resourcePoolListJson = ContextUtils.getContextValue(ctx, ContextKey.RESOURCE_POOL_LIST_JSON);
        List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);
        String paramJson = ctx.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        String backupConfigJson = ctx.get(ContextKey.BACKUP_CONFIG_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        BackupConfig dataBackupConfig = JsonUtils.unsafeFromJson(backupConfigJson, BackupConfig.class);
        // The log backup config is read through its own helper rather than the BACKUP_CONFIG_JSON
        // key, so data and log storage are configured separately.
        BackupConfig logBackupConfig = BackupConfigContextUtils.getLogBackupConfig(ctx);

        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        // The primary tenant is looked up by the OCP cluster id and tenant id in the parameters;
        // its cluster name then selects the primary OB cluster, whose name and id identify the
        // backup source.
        McObTenant primary =
                mcObTenantOperationManager.getMcObTenant(param.getPrimaryOcpClusterId(), param.getPrimaryTenantId());
        McObCluster primaryCluster = mcObClusterOperationManager.getPrimaryMcObClusterByName(primary.getClusterName());
        log.info("Begin to restore tenant {} from cluster {} tenant {}", param.getName(),
                primaryCluster.getObClusterName(), primary.getTenantName());
        Pair<String, String> dataStorageUrl;
        // A custom storage config is formatted from the config alone; otherwise the URL is derived
        // from the primary tenant and its OB cluster id. Below, only the left element of the data
        // pair and the right element of the log pair are used.
        if (dataBackupConfig.isUseCustomStorage()) {
            dataStorageUrl = BackupUtils.formatRestoreBackupStorage(dataBackupConfig);
        } else {
            dataStorageUrl = BackupUtils.formatRestoreBackupStorage(dataBackupConfig, primary,
                    primaryCluster.getObClusterId());
        }
        Pair<String, String> logStorageUrl;
        if (logBackupConfig.isUseCustomStorage()) {
            logStorageUrl = BackupUtils.formatRestoreBackupStorage(logBackupConfig);
        } else {
            logStorageUrl = BackupUtils.formatRestoreBackupStorage(logBackupConfig, primary,
                    primaryCluster.getObClusterId());
        }
        // The bare URLs are written back onto the configs here, so the configs passed to
        // getRealRecoverTime and to the key-path lookup already carry the resolved locations.
        dataBackupConfig.setDataBackupUrl(
                BackupUtils.getBareUrl(dataStorageUrl.getLeft(), dataBackupConfig.getBackupStorageType()));
        logBackupConfig.setLogBackupUrl(
                BackupUtils.getBareUrl(logStorageUrl.getRight(), logBackupConfig.getBackupStorageType()));
        log.info("Resolved backup storage url, data storage url:{}, log storage url:{}",
                LogMaskUtils.mask(dataStorageUrl.getLeft()), LogMaskUtils.mask(logStorageUrl.getRight()));

        OffsetDateTime recoverTime = getRealRecoverTime(clusterId, primary, dataBackupConfig, logBackupConfig);

        // Get tenant backup key path
        McTenantBackupHelper mcTenantBackupHelper = BeanUtils.getBean(McTenantBackupHelper.class);
        // Empty when no key path is found, in which case the restore option gets null for
        // backupKeyPath.
        Optional<String> tenantTdeBackupKeyPath = mcTenantBackupHelper.getTenantTdeBackupKeyPath(clusterId,
                dataBackupConfig);

        String tdeEncryptSecretKey = Beans.propertyManager().getTdeEncryptSecretKey();
        // The current epoch milliseconds serve as both the job id and the job description. For
        // example, a request made at 1700000000000 ms is described as "1700000000000".
        Long restoreJobId = new Date().getTime();
        // backupDestination holds the data URL, then a comma, then the log URL; the same two URLs
        // are also passed separately as the data and log archive destinations. Resource pools go
        // in as comma-joined names, so pools p1 and p2 become "p1,p2". The configured TDE secret
        // key is decrypted with the caesarBase64 encryptor and passed as the backup password.
        ObRestoreOption restoreOption = ObRestoreOption.builder()
                .backupClusterName(primaryCluster.getObClusterName())
                .restoreJobId(restoreJobId)
                .destinationTenantName(param.getName())
                .backupObClusterId(primaryCluster.getObClusterId())
                .locality(TenantUtils.buildLocality(param.getZones()))
                .primaryZone(param.getPrimaryZone())
                .sourceTenantName(primary.getTenantName())
                .resourcePoolList(resourcePoolList.stream().map(ResourcePool::getName).collect(Collectors.joining(",")))
                .backupDestination(String.join(",", dataStorageUrl.getLeft(), logStorageUrl.getRight()))
                .dataBackupDestination(dataStorageUrl.getLeft())
                .restoreOffsetDateTime(recoverTime)
                .logArchiveDestination(logStorageUrl.getRight())
                .backupKeyPath(tenantTdeBackupKeyPath.orElse(null))
                .backupPassword(Encryptors.caesarBase64().decrypt(tdeEncryptSecretKey))
                .description(String.valueOf(restoreJobId))
                .build();
        log.info("Start restore tenant, param:{}", LogMaskUtils.mask(restoreOption.toString()));
        // The factory is fetched by bean name and cast, so a bean of another type under that name
        // fails here with ClassCastException.
        BackupObOperatorFactory backupObOperatorFactory =
                (BackupObOperatorFactory) BeanUtils.getBean("loginUserBackupObOperatorFactory");
        BackupObOperator backupObOperator = backupObOperatorFactory.createBackupObOperator(clusterId);
        backupObOperator.physicalBackupOperator().restore(restoreOption);
        // Reached only if restore returned without throwing; otherwise no job id is stored.
        ctx.put(ContextKey.RESTORE_TENANT_JOB_ID, restoreJobId);
        log.info("Success to start restore tenant:{}, restore job id:{}", param.getName(), restoreJobId);
        return ctx;
    }

    /**
     * Picks the restore point. It fails with OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE, naming
     * the primary tenant, when the helper finds no recoverable section. Example: for a section
     * from 09:00:00 to 10:00:00 with 60 advance seconds, the result is 09:59:00. With 7200 advance
     * seconds the result, 08:00:00, falls before the start, so 09:00:00 is returned.
     */
    private OffsetDateTime getRealRecoverTime(Long clusterId, McObTenant primary, BackupConfig dataBackupConfig,
            BackupConfig logBackupConfig) {
        // Recover to the end of the last recoverable section, moved back by the configured advance seconds

        McTenantBackupHelper mcTenantBackupHelper = BeanUtils.getBean(McTenantBackupHelper.class);
        ObRecoverableSectionItem section = mcTenantBackupHelper.getTenantLastRecoverableSection(clusterId,
                primary, dataBackupConfig, logBackupConfig).orElse(null);
        ExceptionUtils.require(section != null, ErrorCodes.OB_STANDBY_TENANT_PRIMARY_BACKUP_INCOMPLETE,
                primary.getTenantName());
        Integer advanceSeconds = Beans.propertyManager().getRestoreStandbyTenantAdvanceSeconds();
        RealRecoverableTimeInterval realRecoverableTimeInterval = section.getRealRecoverableTimeInterval();
        OffsetDateTime realRecoverTime =
                realRecoverableTimeInterval.getEndTime().minusSeconds(advanceSeconds);
        // never go before the start of the recoverable section
        if (realRecoverTime.isBefore(realRecoverableTimeInterval.getStartTime())) {
            return realRecoverableTimeInterval.getStartTime();
        }
        return realRecoverTime;
    }


    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String paramJson = ctx.get(ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        TenantOperator tenantOperator = Beans.userObOperatorFactory().createTenantOperator(clusterId);
        ObTenant tenant = tenantOperator.getTenant(param.getName());
        if (tenant != null) {
            log.warn("Tenant {} already been created, drop it now.", tenant.getTenantName());
            tenantOperator.deleteTenant(tenant.getTenantName());
            log.warn("Success to drop tenant {}", tenant.getTenantName());
        }
        return ctx;
    }

    @Override
    public void cancel() {
        // no impl
    }
}
