package com.veldevel.ocp.obsdk.operator;

/**
 * Optimizer statistics of one cluster.
 */
public interface StatsOperator {
}
