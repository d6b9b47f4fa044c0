package com.veldevel.ocp.core.mc.management;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

/**
 * Hands out the managers that work on the metadb of a management instance.
 */
public final class OcpMultiClusterManagementManagers {

    private OcpMultiClusterManagementManagers() {}

    public static OcpClusterOperationManager getOcpClusterOperationManager(OcpCluster ocpCluster) {
        return new OcpClusterOperationManager(ocpCluster.getConnectProperties());
    }
}
