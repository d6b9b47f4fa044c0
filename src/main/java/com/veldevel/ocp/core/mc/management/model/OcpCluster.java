package com.veldevel.ocp.core.mc.management.model;

import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;

import lombok.Data;

/**
 * A management instance cluster known in multi-cluster mode.
 */
@Data
public class OcpCluster {
    private Long id;
    private String name;
    private OcpClusterStatus status;
}
