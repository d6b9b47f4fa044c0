package com.veldevel.ocp.obops.cluster.constants;

/**
 * Kinds of backup task a database cluster runs.
 */
public enum ObBackupTaskType {
    DATA_BACKUP,
    LOG_BACKUP
}
