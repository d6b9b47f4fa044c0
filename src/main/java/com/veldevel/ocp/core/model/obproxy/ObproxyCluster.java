package com.veldevel.ocp.core.model.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import java.util.List;

import lombok.Data;

/**
 * A proxy cluster with its servers. versions and clusterStatus are derived from the servers and
 * are filled only by callers that attach them.
 */
@Data
public class ObproxyCluster {
    private Long id;
    private String name;
    private ObproxyWorkMode workMode;
    private String vpcName;
    /**
     * Lowest server version, null for a cluster without servers.
     */
    private String minObProxyVersion;
    private List<ObproxyServer> obproxies;
    private List<VersionStatInfo> versions;
    private ObproxyClusterStatus clusterStatus;

    private com.veldevel.ocp.core.common.OcpClusterView ocpCluster;
}
