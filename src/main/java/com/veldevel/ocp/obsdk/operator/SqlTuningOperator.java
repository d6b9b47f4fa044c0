package com.veldevel.ocp.obsdk.operator;

/**
 * SQL tuning on one cluster.
 */
public interface SqlTuningOperator {
}
