package com.veldevel.ocp.core.model.host;

import lombok.Data;

/**
 * What the agent on a host reports about the host.
 */
@Data
public class RemoteHostInfo {
    /**
     * With its unit, for example "128G".
     */
    private String totalMemory;
}
