package com.veldevel.ocp.obsdk.enums;

/**
 * SQL dialect of a tenant.
 */
public enum CompatibilityMode {
    MYSQL,
    ORACLE,
}
