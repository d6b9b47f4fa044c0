package com.veldevel.ocp.core.constant.obproxy;

/**
 * LOCK marks a proxy cluster as taken by an operation in progress.
 */
public enum ObproxyClusterLockStatus {
    LOCK,
    UNLOCK,
}
