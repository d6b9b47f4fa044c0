package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant by the management instance that manages it and its id there.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class McTenantKey {
    private Long ocpClusterId;
    private Long tenantId;
}
