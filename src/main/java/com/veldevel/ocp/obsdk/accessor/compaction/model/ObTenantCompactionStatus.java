package com.veldevel.ocp.obsdk.accessor.compaction.model;

/**
 * Major compaction state of a tenant.
 */
public enum ObTenantCompactionStatus {
    IDLE,
    COMPACTING,
}
