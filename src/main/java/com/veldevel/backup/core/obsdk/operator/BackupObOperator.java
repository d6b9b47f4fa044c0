package com.veldevel.backup.core.obsdk.operator;

/**
 * The backup operators of one connection to a cluster's sys tenant.
 */
public interface BackupObOperator {

    PhysicalBackupOperator physicalBackupOperator();
}
