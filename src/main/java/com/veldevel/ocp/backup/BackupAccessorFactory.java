package com.veldevel.ocp.backup;

import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessors;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import org.springframework.stereotype.Component;

/**
 * Backup accessors of one tenant, over the connect properties the caller built.
 */
@Component
public class BackupAccessorFactory {

    public BackupObAccessor createBackupObAccessor(ConnectProperties connectProperties) {
        return BackupObAccessors.newBackupObAccessor(connectProperties);
    }
}
