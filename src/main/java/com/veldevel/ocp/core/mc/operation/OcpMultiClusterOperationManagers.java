/*
 * Static accessors, each returning the Spring bean of one manager type from BeanUtils.getBean.
 * Every overload ignores its OcpCluster or id argument, so the leader, prefer-leader, try and
 * per-instance variants of a manager all return the same bean. Callers can keep choosing a variant
 * by what they mean, and no state is held here.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * Hands out the managers that read and change what a management instance records. This server is the
 * only instance, so whichever instance is asked for (the leader, a given one, the leader if it can be
 * reached) the managers work on this server's metadb.
 */
public final class OcpMultiClusterOperationManagers {

    /**
     * The private constructor stops the holder from being created, so all access is static.
     */
    private OcpMultiClusterOperationManagers() {}

    /**
     * This leader variant and the given-instance and prefer-leader variants below return the same
     * McObClusterOperationManager bean.
     */
    public static McObClusterOperationManager getLeaderMcObClusterOperationManager() {
        return BeanUtils.getBean(McObClusterOperationManager.class);
    }

    /**
     * The ocpCluster argument is never read, so passing null makes no difference.
     */
    public static McObClusterOperationManager getMcObClusterOperationManager(OcpCluster ocpCluster) {
        return BeanUtils.getBean(McObClusterOperationManager.class);
    }

    public static McObClusterOperationManager getMcObClusterOperationManagerPreferLeader() {
        return BeanUtils.getBean(McObClusterOperationManager.class);
    }

    public static McObTenantOperationManager getLeaderMcObTenantOperationManager() {
        return BeanUtils.getBean(McObTenantOperationManager.class);
    }

    public static McObTenantOperationManager getMcObTenantOperationManagerPreferLeader() {
        return BeanUtils.getBean(McObTenantOperationManager.class);
    }

    /**
     * This try variant gets the bean the same way as the others and has no separate path for an
     * unavailable instance.
     */
    public static McObTenantOperationManager tryGetMcObTenantOperationManager() {
        return BeanUtils.getBean(McObTenantOperationManager.class);
    }

    public static McObProxyClusterOperationManager getLeaderMcObProxyClusterOperationManager() {
        return BeanUtils.getBean(McObProxyClusterOperationManager.class);
    }

    public static McObProxyClusterOperationManager getMcObProxyClusterOperationManagerPreferLeader() {
        return BeanUtils.getBean(McObProxyClusterOperationManager.class);
    }

    /**
     * The OcpCluster and Long overloads here and below can be swapped for one another, since
     * neither argument is used.
     */
    public static ObClusterOperationManager getObClusterOperationManager(OcpCluster ocpCluster) {
        return BeanUtils.getBean(ObClusterOperationManager.class);
    }

    public static ObClusterOperationManager getObClusterOperationManager(Long ocpClusterId) {
        return BeanUtils.getBean(ObClusterOperationManager.class);
    }

    public static ObTenantOperationManager getObTenantOperationManager(OcpCluster ocpCluster) {
        return BeanUtils.getBean(ObTenantOperationManager.class);
    }

    public static ObTenantOperationManager getObTenantOperationManager(Long ocpClusterId) {
        return BeanUtils.getBean(ObTenantOperationManager.class);
    }

    public static ObProxyClusterOperationManager getObProxyClusterOperationManager(OcpCluster ocpCluster) {
        return BeanUtils.getBean(ObProxyClusterOperationManager.class);
    }

    public static ObProxyClusterOperationManager getObProxyClusterOperationManager(Long ocpClusterId) {
        return BeanUtils.getBean(ObProxyClusterOperationManager.class);
    }

    /**
     * The server manager has only an OcpCluster overload.
     */
    public static ObServerOperationManager getObServerOperationManager(OcpCluster ocpCluster) {
        return BeanUtils.getBean(ObServerOperationManager.class);
    }

    /**
     * The credential manager has only an id overload, and the id is not read.
     */
    public static IamOperationManager getIamOperationManager(Long ocpClusterId) {
        return BeanUtils.getBean(IamOperationManager.class);
    }
}
