package com.veldevel.ocp.core.constant.audit;

/**
 * Whether an audited task run is its first execution or a retry.
 */
public enum ExecutionType {
    NEW,
    RETRY,
}
