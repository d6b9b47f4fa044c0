package com.veldevel.ocp.obsdk.operator.parameter.model;

/**
 * Whether a parameter belongs to the cluster or to each tenant.
 */
public enum ObParameterScope {
    CLUSTER,
    TENANT,
}
