package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database cluster as all management instances see it: the instance that manages it and its id
 * there, next to its own name and id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObCluster {
    private Long ocpClusterId;
    private Long ocpObClusterId;
    private String obClusterName;
    private Long obClusterId;
    private String obVersion;
    private ObClusterType type;
    private ObClusterStatus status;
    private String rootserverJson;
}
