package com.veldevel.ocp.obops.tenant.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Letting a tenant use the arbitration service of its cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EnableArbitrationRequest {
    private Long tenantId;
}
