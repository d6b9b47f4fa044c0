package com.veldevel.ocp.obsdk.accessor.variable.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One system variable of a tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObTenantVariable {

    private String name;
    private String value;
}
