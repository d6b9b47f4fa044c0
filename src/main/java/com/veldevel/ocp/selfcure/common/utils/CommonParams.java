package com.veldevel.ocp.selfcure.common.utils;

/**
 * Names of the parameters that self-cure runs and their target matchers share.
 */
public enum CommonParams {

    OB_CLUSTER_ID("ob_cluster_id"),
    TENANT_ID("tenant_id");

    private final String paramName;

    CommonParams(String paramName) {
        this.paramName = paramName;
    }

    public String paramName() {
        return paramName;
    }
}
