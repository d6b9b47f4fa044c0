package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * The value of one tenant parameter on one server.
 */
@Data
public class ObTenantParameter {

    private String tenantName;
    private String value;
}
