package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

/**
 * Use and limit of one resource of a tenant on one server.
 */
@Data
public class TenantResourceLimit {

    private String svrIp;
    private Integer svrPort;
    private Long tenantId;
    private String zone;
    private String resourceName;
    private Long currentUtilization;
    private Long maxUtilization;
    private Long reservedValue;
    private Long limitValue;
    private String effectiveLimitType;
}
