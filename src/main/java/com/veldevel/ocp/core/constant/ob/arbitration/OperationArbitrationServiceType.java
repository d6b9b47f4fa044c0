package com.veldevel.ocp.core.constant.ob.arbitration;

/**
 * Whether an operation adds an arbitration service to a cluster or removes it.
 */
public enum OperationArbitrationServiceType {
    ADD,
    REMOVE,
}
