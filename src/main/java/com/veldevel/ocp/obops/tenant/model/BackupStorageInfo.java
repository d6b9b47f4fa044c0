package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.backup.enums.BackupStorageType;

import lombok.Data;

/**
 * A backup storage as shown to users: its type and url, without access parameters.
 */
@Data
public class BackupStorageInfo {
    private BackupStorageType backupStorageType;
    private String storageUrl;
}
