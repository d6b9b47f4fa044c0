/*
 * Registered with AlarmTargetService, keyed by clusterName and obClusterId joined by a hyphen.
 */
package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VPC a cluster is in.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class VPCTarget {

    private String clusterName;

    private String obClusterId;

    private String vpcName;
}
