package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Deployment mode of a database cluster: a single server, or distributed with local storage
 * (shared nothing) or with shared object storage.
 */
public enum ClusterMode {
    STANDALONE,
    DISTRIBUTED_SHARED_NOTHING,
    DISTRIBUTED_SHARED_STORAGE,
}
