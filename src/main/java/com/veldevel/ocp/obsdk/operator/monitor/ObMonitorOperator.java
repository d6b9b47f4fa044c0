package com.veldevel.ocp.obsdk.operator.monitor;

/**
 * Reads monitoring views of one cluster.
 */
public interface ObMonitorOperator {
}
