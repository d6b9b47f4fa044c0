package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Layout of an observer's data and log folders under the disk paths of its cluster.
 */
public enum DiskPathStyle {
    /**
     * In a folder named after the cluster: dataPath/clusterName, logPath/clusterName.
     */
    CLUSTER_NAME,
    /**
     * Directly in the disk paths.
     */
    FLAT,
}
