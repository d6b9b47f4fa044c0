package com.veldevel.ocp.obsdk.operator.tenant.model;

/**
 * How a tenant's data was restored; NORMAL for a tenant holding all its data.
 */
public enum RestoreDataMode {
    NORMAL,
}
