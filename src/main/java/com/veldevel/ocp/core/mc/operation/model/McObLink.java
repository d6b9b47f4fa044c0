package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database cluster reached through a proxy cluster of some management instance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObLink {
    private Long ocpClusterId;
    private Long obproxyClusterId;
    private String obClusterName;
    private Long obClusterId;

    /**
     * The database cluster as name:id.
     */
    public String getObIdentifier() {
        return obClusterName + ":" + obClusterId;
    }
}
