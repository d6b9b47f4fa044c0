// Stand-in for the backup SDK's accessor factory: checks the target through the ObConnectors stand-in and hands out MockBackupObAccessor.
package com.veldevel.backup.core.obsdk.accessor;

import com.veldevel.backup.core.obsdk.mock.MockBackupObAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

/**
 * Throws ConnectorInitFailedException when the target cannot be connected to.
 */
public final class BackupObAccessors {

    private BackupObAccessors() {}

    public static BackupObAccessor newBackupObAccessor(ConnectProperties connectProperties) {
        ObConnectors.getObConnector(connectProperties);
        return new MockBackupObAccessor(connectProperties);
    }
}
