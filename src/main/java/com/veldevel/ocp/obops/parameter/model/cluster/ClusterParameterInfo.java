package com.veldevel.ocp.obops.parameter.model.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ClusterParameterType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter as a cluster sees it: set for the whole cluster or per tenant (null when unknown).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClusterParameterInfo {
    private String name;
    private ClusterParameterType parameterType;
}
