package com.veldevel.ocp.core.constant.audit;

/**
 * Kind of resource an audit event refers to.
 */
public enum ResourceType {
    SOP_TASK,
}
