package com.veldevel.ocp.obsdk.operator.cluster.model;

import com.veldevel.ocp.obsdk.enums.PartitionRole;

import lombok.Data;

/**
 * One replica of the root service.
 */
@Data
public class RootService {

    private PartitionRole role;
    private String svrIp;
    private Integer svrPort;
    private String zone;
}
