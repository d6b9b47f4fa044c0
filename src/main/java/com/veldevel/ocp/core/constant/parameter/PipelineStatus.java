package com.veldevel.ocp.core.constant.parameter;

import lombok.Getter;

/**
 * Switch state of an agent collection pipeline. The status is the parameter value that sets it.
 */
@Getter
public enum PipelineStatus {
    ACTIVE("active"),
    INACTIVE("inactive"),
    ;

    private final String status;

    PipelineStatus(String status) {
        this.status = status;
    }
}
