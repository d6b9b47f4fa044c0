package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.backup.enums.BackupStorageType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a tenant's backups go. Without custom storage the data and log paths of a tenant lie under
 * storageUrl (BackupUtils); with custom storage dataBackupUrl and logBackupUrl are given as they
 * are. The urls here carry no access parameters; ossSecretModel holds those for object storage.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupConfig {
    private BackupStorageType backupStorageType;
    private String storageUrl;
    private boolean useCustomStorage;
    private String dataBackupUrl;
    private String logBackupUrl;
    private ObjectStorageSecretModel ossSecretModel;
}
