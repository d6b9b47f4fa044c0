package com.veldevel.ocp.obsdk.operator.cluster.model;

/**
 * Server states the cluster reports; CLEANUP means a deleted server is being cleaned up.
 */
public enum ObServerInnerStatus {
    ACTIVE,
    INACTIVE,
    DELETING,
    CLEANUP,
}
