package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Hardware facts collected from a host, stored with the host as JSON. A null field is unknown.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HardwareConfig {

    /**
     * The online CPU cores, e.g. "0-63" or "0-15,32-47".
     */
    private String onlineCpuCoreRange;

    private Boolean avx2Supported;
}
