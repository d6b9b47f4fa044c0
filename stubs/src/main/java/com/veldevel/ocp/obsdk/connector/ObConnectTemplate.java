// Stand-in for the SDK's connection template: opening one checks the properties and caches the connector through the ObConnectors stand-in.
package com.veldevel.ocp.obsdk.connector;

/**
 * A connection to one target; creating it fails with ConnectorInitFailedException when the target
 * cannot be connected to.
 */
public class ObConnectTemplate {

    public ObConnectTemplate(ConnectProperties connectProperties) {
        ObConnectors.getObConnector(connectProperties);
    }

    /**
     * Forgets what is known of a cluster's version: its connectors are dropped, and the next
     * connection reads the version again.
     */
    public static void invalidateObVersion(String clusterName) {
        ObConnectors.invalidate(clusterName);
    }
}
