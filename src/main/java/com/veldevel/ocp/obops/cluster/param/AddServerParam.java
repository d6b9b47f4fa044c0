package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.Data;

/**
 * Servers to add to a zone of a cluster, one for each host.
 */
@Data
public class AddServerParam {
    private String zoneName;
    /**
     * Host ids.
     */
    private List<Long> servers;
    private ObStartupParameters startupParameters;
    private String packageOperatingSystem;
}
