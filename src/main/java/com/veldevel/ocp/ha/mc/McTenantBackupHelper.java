package com.veldevel.ocp.ha.mc;

import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.ocp.backup.BackupAccessorFactory;
import com.veldevel.ocp.backup.BackupObOperatorFactory;
import com.veldevel.ocp.backup.enums.BackupStorageType;
import com.veldevel.ocp.backup.enums.LogStorageMode;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.util.BackupUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Backups of tenants across management instances: what a cluster can restore from a primary's
 * backups, and where the log backup of a tenant goes (kept in the metadb).
 */
@Slf4j
@Component
public class McTenantBackupHelper {

    @Autowired
    private BackupObOperatorFactory backupObOperatorFactory;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    /**
     * The encryption key backup the data backups of the config hold, read through the cluster.
     */
    public Optional<String> getTenantTdeBackupKeyPath(Long clusterId, BackupConfig dataBackupConfig) {
        String dataDest = BackupUtils.formatBackupStorage(dataBackupConfig, true).getLeft();
        return physicalBackupOperator(clusterId).getBackupKeyPath(dataDest);
    }

    /**
     * The section ending last that the cluster can restore the primary in from the data and log
     * backups of the configs; empty when there is none.
     */
    public Optional<ObRecoverableSectionItem> getTenantLastRecoverableSection(Long clusterId, McObTenant primary,
            BackupConfig dataBackupConfig, BackupConfig logBackupConfig) {
        String dataDest = BackupUtils.formatBackupStorage(dataBackupConfig, true).getLeft();
        String logDest = BackupUtils.formatBackupStorage(logBackupConfig, true).getRight();
        List<ObRecoverableSectionItem> sections =
                physicalBackupOperator(clusterId).listRecoverableSections(dataDest, logDest);
        log.info("Tenant {} has {} recoverable sections", primary.getTenantName(), sections.size());
        return sections.stream().max(Comparator.comparing(s -> s.getRealRecoverableTimeInterval().getEndTime()));
    }

    /**
     * Records where the tenant's log backup goes (without access keys), replacing an earlier record.
     */
    public void saveLogBackupStorageInfo(Long ocpClusterId, Long tenantId, BackupConfig backupConfig) {
        metaJdbcTemplate.update("INSERT INTO mc_tenant_log_backup_storage (ocp_cluster_id, tenant_id, "
                        + "backup_storage_type, storage_url, log_backup_url, update_time) VALUES (?, ?, ?, ?, ?, NOW(3)) "
                        + "ON DUPLICATE KEY UPDATE backup_storage_type = VALUES(backup_storage_type), "
                        + "storage_url = VALUES(storage_url), log_backup_url = VALUES(log_backup_url), "
                        + "update_time = VALUES(update_time)",
                ocpClusterId, tenantId,
                backupConfig.getBackupStorageType() == null ? null : backupConfig.getBackupStorageType().name(),
                backupConfig.getStorageUrl(), backupConfig.getLogBackupUrl());
    }

    private PhysicalBackupOperator physicalBackupOperator(Long clusterId) {
        return backupObOperatorFactory.createBackupObOperator(clusterId).physicalBackupOperator();
    }

    /**
     * A tenant backs up physically once its cluster archives its log somewhere.
     */
    public boolean hasRemoteTenantPhysicalBackupStrategy(McObTenant tenant) {
        return BeanUtils.getBean(BackupAccessorFactory.class).createBackupObAccessor(
                BeanUtils.getBean(McConnectPropertiesBuilder.class)
                        .buildTenantConnectProperties(tenant.getOcpClusterId(), tenant.getTenantId()))
                .backup().getLogArchiveDest().isPresent();
    }

    /**
     * The storage of the tenant's data backups; null when none is recorded.
     */
    public BackupConfig getRemoteTenantBackupConfig(McObTenant tenant) {
        return getRemoteTenantBackupStorageConfig(tenant).map(BackupStorageConfigSnapshot::getDataBackupConfig)
                .orElse(null);
    }

    /**
     * Where the tenant's log backup goes; null when none is recorded.
     */
    public BackupConfig getRemoteTenantLogBackupConfig(McObTenant tenant) {
        return getRemoteTenantBackupStorageConfig(tenant).map(BackupStorageConfigSnapshot::getLogBackupConfig)
                .orElse(null);
    }

    /**
     * The backup storage recorded for the tenant (saveLogBackupStorageInfo): data backups under the
     * storage url; the log beside them when its url lies under the storage url, else on its own.
     */
    public Optional<BackupStorageConfigSnapshot> getRemoteTenantBackupStorageConfig(McObTenant tenant) {
        return metaJdbcTemplate.query("SELECT backup_storage_type, storage_url, log_backup_url "
                        + "FROM mc_tenant_log_backup_storage WHERE ocp_cluster_id = ? AND tenant_id = ?",
                (rs, i) -> {
                    BackupStorageType type = rs.getString("backup_storage_type") == null ? null
                            : BackupStorageType.valueOf(rs.getString("backup_storage_type"));
                    String storageUrl = rs.getString("storage_url");
                    String logBackupUrl = rs.getString("log_backup_url");
                    BackupConfig data = BackupConfig.builder().backupStorageType(type).storageUrl(storageUrl).build();
                    if (StringUtils.isBlank(logBackupUrl)
                            || storageUrl != null && logBackupUrl.startsWith(storageUrl)) {
                        return new BackupStorageConfigSnapshot(LogStorageMode.SHARED, data, BackupConfig.builder()
                                .backupStorageType(type).storageUrl(storageUrl).logBackupUrl(logBackupUrl).build());
                    }
                    BackupConfig logConfig = BackupConfig.builder().backupStorageType(type).storageUrl(logBackupUrl)
                            .useCustomStorage(true).logBackupUrl(logBackupUrl).build();
                    return new BackupStorageConfigSnapshot(LogStorageMode.INDEPENDENT, data, logConfig);
                }, tenant.getOcpClusterId(), tenant.getTenantId()).stream().findFirst();
    }

    /**
     * A tenant's backup storage as recorded at one time.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BackupStorageConfigSnapshot {
        private LogStorageMode logStorageMode;
        private BackupConfig dataBackupConfig;
        private BackupConfig logBackupConfig;
    }
}
