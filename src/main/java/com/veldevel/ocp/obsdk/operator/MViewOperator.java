package com.veldevel.ocp.obsdk.operator;

/**
 * Materialized views of one cluster.
 */
public interface MViewOperator {
}
