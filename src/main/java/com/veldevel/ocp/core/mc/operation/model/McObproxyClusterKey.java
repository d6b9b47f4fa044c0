package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A proxy cluster by the management instance that manages it and its id there.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor(staticName = "of")
public class McObproxyClusterKey {
    private Long ocpClusterId;
    private Long obproxyClusterId;
}
