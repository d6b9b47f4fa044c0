package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * The operation managers through which one management instance reaches the records of another. With
 * a single instance, every instance asked for is this one and its managers read the local metadb.
 */
public final class OcpMultiClusterOperationManagers {

    private OcpMultiClusterOperationManagers() {
    }

    public static McObClusterOperationManager getMcObClusterOperationManager(OcpCluster ocpCluster) {
        return new McObClusterOperationManager(ocpCluster);
    }

    /**
     * Through the leader instance.
     */
    public static McObClusterOperationManager getMcObClusterOperationManagerPreferLeader() {
        return getMcObClusterOperationManager(BeanUtils.getBean(OcpClusterManager.class).getLeaderOcpCluster());
    }

    public static ObClusterOperationManager getObClusterOperationManager(OcpCluster ocpCluster) {
        return new ObClusterOperationManager();
    }

    public static ObTenantOperationManager getObTenantOperationManager(OcpCluster ocpCluster) {
        return new ObTenantOperationManager();
    }
}
