package com.veldevel.ocp.obsdk.enums;

/**
 * Kinds of jobs the root service runs for a tenant.
 */
public enum RootServiceJobType {
}
