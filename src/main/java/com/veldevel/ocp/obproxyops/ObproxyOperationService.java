package com.veldevel.ocp.obproxyops;

import org.springframework.stereotype.Service;

/**
 * Operations on proxy clusters that are run as tasks.
 */
@Service
public class ObproxyOperationService {

    @org.springframework.beans.factory.annotation.Autowired
    private ObproxyService obproxyService;

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.obops.cluster.ClusterDaoManager clusterDaoManager;

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.obops.cluster.ClusterService clusterService;

    /**
     * The database clusters the proxy cluster links to (and that this server manages).
     */
    public com.veldevel.ocp.obproxyops.model.ProxyroRelationResource getProxyroRelations(Long obproxyClusterId) {
        com.veldevel.ocp.obproxyops.model.ProxyroRelationResource resource =
                new com.veldevel.ocp.obproxyops.model.ProxyroRelationResource();
        resource.setObproxyClusterId(obproxyClusterId);
        resource.setObClusterList(obproxyService.nullSafeGetCluster(obproxyClusterId).getObLinks().stream()
                .map(link -> clusterDaoManager.getByNameAndObClusterId(link.getObClusterName(), link.getObClusterId()))
                .flatMap(java.util.Optional::stream)
                .map(cluster -> clusterService.getClusterInfo(cluster.getId()))
                .collect(java.util.stream.Collectors.toList()));
        return resource;
    }
}
