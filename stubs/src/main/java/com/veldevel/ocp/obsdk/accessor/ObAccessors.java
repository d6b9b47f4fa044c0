// Stand-in for the SDK's accessor factory: checks the target through the ObConnectors stand-in and hands out in-memory accessors of one tenant.
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.service.ob.obsdk.mock.accessor.MockObAccessor;

/**
 * Each method throws ConnectorInitFailedException when the target cannot be connected to.
 */
public final class ObAccessors {

    private ObAccessors() {
    }

    public static ObAccessor newObAccessor(ConnectProperties connectProperties) {
        ObConnectors.getObConnector(connectProperties);
        return new MockObAccessor(connectProperties);
    }

    public static UserAccessor newUserAccessor(ConnectProperties connectProperties) {
        return newObAccessor(connectProperties).user();
    }
}
