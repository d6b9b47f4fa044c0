package com.veldevel.ocp.compute.vpc.model;

import lombok.Data;

/**
 * An agent connected to the ic server, as the ic server lists it. The cluster id is the name of
 * the VPC the agent serves.
 */
@Data
public class VpcAgentInfo {

    private String clusterId;
}
