package com.veldevel.ocp.obsdk.operator.parameter.model;

import lombok.Builder;
import lombok.Data;

/**
 * A parameter to set. For a tenant parameter, tenant names the tenant, or "all" for every tenant.
 */
@Data
@Builder
public class SetObParameter {

    private String name;
    private String value;
    private String tenant;
}
