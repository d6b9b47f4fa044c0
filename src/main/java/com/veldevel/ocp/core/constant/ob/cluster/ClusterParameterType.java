package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Whether a parameter is set for the whole cluster or per tenant.
 */
public enum ClusterParameterType {
    OB_CLUSTER_PARAMETER,
    OB_TENANT_PARAMETER,
}
