package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a tenant by its cluster and its name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantIdentity {
    private String obClusterName;

    private Long obClusterId;

    private String tenantName;
}
