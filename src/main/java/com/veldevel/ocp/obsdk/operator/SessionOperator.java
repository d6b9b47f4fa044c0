package com.veldevel.ocp.obsdk.operator;

/**
 * Sessions of one cluster.
 */
public interface SessionOperator {
}
