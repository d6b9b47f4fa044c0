package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Adding an arbitration service to a cluster; with enabledArbitration its tenants use it at once.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AddArbitrationParam {
    private Long arbitrationServiceId;
    private Boolean enabledArbitration;
}
