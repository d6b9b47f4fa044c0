package com.veldevel.ocp.obops.cluster.helper;

/**
 * Helpers shared by the cluster operations.
 */
public class ClusterOperationUtils {

    /**
     * The name under which a cluster's servers are reserved on their hosts: the cluster name and
     * the cluster id, so that two clusters of the same name stay apart.
     */
    public static String buildHostServiceName(String clusterName, Long obClusterId) {
        return clusterName + ":" + obClusterId;
    }
}
