package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a tenant's backups go; the log backup storage only when it has one of its own.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BackupStorageDisplayInfo {
    private String logStorageMode;
    private BackupStorageInfo backupStorageBaseInfo;
    private BackupStorageInfo logBackupStorageBaseInfo;
}
