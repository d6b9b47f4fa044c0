package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.obops.common.model.Zone;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A cluster with its VPC and its zones and servers.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ClusterInfo extends Cluster {
    private String vpcName;
    private List<Zone> zones;
}
