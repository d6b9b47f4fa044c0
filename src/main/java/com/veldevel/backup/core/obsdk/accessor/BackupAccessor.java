package com.veldevel.backup.core.obsdk.accessor;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;

import java.util.Optional;

/**
 * Backups of the connected tenant.
 */
public interface BackupAccessor {

    /**
     * Empty when no log archive destination is set.
     */
    Optional<String> getLogArchiveDest();

    /**
     * An empty destination clears it.
     */
    void setLogArchiveDest(String dest);

    /**
     * Starts archiving the log to the log archive destination.
     */
    void startLogBackup();

    /**
     * Starts a full backup of the data to the data backup destination and returns.
     */
    void startFullBackup();

    Optional<ObDataBackupTask> getDoingDataBackupTask();
}
