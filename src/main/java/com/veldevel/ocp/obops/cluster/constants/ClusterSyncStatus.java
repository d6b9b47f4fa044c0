package com.veldevel.ocp.obops.cluster.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log the outcome of each cluster sync goes to.
 */
public final class ClusterSyncStatus {

    public static final Logger SyncCluster = LoggerFactory.getLogger("SyncCluster");

    private ClusterSyncStatus() {
    }
}
