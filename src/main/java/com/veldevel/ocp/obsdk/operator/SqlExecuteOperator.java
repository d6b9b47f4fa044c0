package com.veldevel.ocp.obsdk.operator;

/**
 * Runs SQL on one cluster.
 */
public interface SqlExecuteOperator {
}
