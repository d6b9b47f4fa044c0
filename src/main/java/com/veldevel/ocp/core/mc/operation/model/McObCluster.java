package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.Data;

/**
 * A database cluster as the management instances see it together: the instance that manages it
 * (ocpClusterId), its id in that instance's metadb (ocpObClusterId), and its own name and id.
 */
@Data
public class McObCluster {
    private Long ocpClusterId;
    private Long ocpObClusterId;
    private String obClusterName;
    private Long obClusterId;
    private ObClusterType type;
    private String obVersion;
    private String rootserverJson;
}
