package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

/**
 * The service name of a tenant and whether it is started.
 */
@Data
public class TenantServiceName {

    private String serviceName;
    private ServiceNameStatus serviceStatus;
}
