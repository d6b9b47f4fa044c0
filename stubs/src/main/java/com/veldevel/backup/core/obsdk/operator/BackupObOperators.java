// Stand-in for the backup SDK's operator factory: checks the target through the ObConnectors stand-in and hands out MockBackupObOperator.
package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.mock.MockBackupObOperator;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;

/**
 * Throws ConnectorInitFailedException when the target cannot be connected to.
 */
public final class BackupObOperators {

    private BackupObOperators() {}

    public static BackupObOperator newBackupObOperator(ConnectProperties connectProperties) {
        ObConnectors.getObConnector(connectProperties);
        return new MockBackupObOperator(connectProperties);
    }
}
