// Stand-in for the SDK's operator factory: checks the target through the ObConnectors stand-in and hands out MockObOperator.
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockObOperator;

/**
 * Each method throws ConnectorInitFailedException when the target cannot be connected to.
 */
public final class ObOperators {

    private ObOperators() {
    }

    public static ObOperator newObOperator(ConnectProperties connectProperties) {
        return newObOperator(connectProperties, true);
    }

    /**
     * printSql says whether the statements run are logged; the stand-in runs none.
     */
    public static ObOperator newObOperator(ConnectProperties connectProperties, boolean printSql) {
        ObConnectors.getObConnector(connectProperties);
        return new MockObOperator(connectProperties);
    }

    /**
     * Operator on the cluster holding the management server's own metadb.
     */
    public static ObOperator newMetaOperator(ConnectProperties connectProperties) {
        return newObOperator(connectProperties);
    }

    public static ObMonitorOperator newObMonitorOperator(ConnectProperties connectProperties) {
        ObConnectors.getObConnector(connectProperties);
        return new ObMonitorOperator() {
        };
    }
}
