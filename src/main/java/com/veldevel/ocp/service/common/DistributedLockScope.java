package com.veldevel.ocp.service.common;

/**
 * Selects the lock manager that DistributedLockAspect.getLock uses.
 */
public enum DistributedLockScope {
    // Scope is all of OCP instances
    ALL,

    // Scope is current OCP instance
    CURRENT,
}
