package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

/**
 * Progress of one root service job of a tenant, in percent.
 */
@Data
public class TenantJobProgress {

    private Long jobId;
    private String jobType;
    private String jobStatus;
    private Long progress;
    private Long tenantId;
}
