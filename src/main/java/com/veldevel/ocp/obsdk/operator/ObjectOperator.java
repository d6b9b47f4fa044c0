package com.veldevel.ocp.obsdk.operator;

/**
 * Databases and other objects of the tenants of one cluster.
 */
public interface ObjectOperator {
}
