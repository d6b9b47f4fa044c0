package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

import java.util.List;

import lombok.Data;

/**
 * What a proxy cluster's proxyro user reaches: the database clusters the proxy cluster links to.
 */
@Data
public class ProxyroRelationResource {
    private Long obproxyClusterId;
    private List<ClusterInfo> obClusterList;
}
