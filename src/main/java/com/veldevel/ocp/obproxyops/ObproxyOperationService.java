/*
 * Reads and writes links in the metadb between proxy clusters and database clusters.
 * getProxyroRelations resolves each link of a proxy cluster by database cluster name and id, skips
 * links that resolve to no managed cluster, and returns the cluster info of the rest.
 * batchAddObLink adds one link per proxy cluster in a single transaction and skips proxy clusters
 * that already have that link.
 */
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
        // Optional::stream drops links whose cluster is not found, and the result keeps the order
        // of getObLinks. Each cluster that is found costs one getClusterInfo call.
        resource.setObClusterList(obproxyService.nullSafeGetCluster(obproxyClusterId).getObLinks().stream()
                .map(link -> clusterDaoManager.getByNameAndObClusterId(link.getObClusterName(), link.getObClusterId()))
                .flatMap(java.util.Optional::stream)
                .map(cluster -> clusterService.getClusterInfo(cluster.getId()))
                .collect(java.util.stream.Collectors.toList()));
        return resource;
    }

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository obLinkRepository;

    /**
     * Links each of the proxy clusters to the database cluster; a proxy cluster already linked to
     * it keeps its link.
     */
    @org.springframework.transaction.annotation.Transactional
    public void batchAddObLink(com.veldevel.ocp.obproxyops.param.AddObLinkParam param) {
        // The same link settings are applied to every listed proxy cluster. Under the method's
        // transaction, an unchecked exception in a later iteration also rolls back links saved
        // earlier.
        com.veldevel.ocp.obproxyops.param.ObLinkParam obLink = param.getObLink();
        for (Long obproxyClusterId : param.getObproxyClusterIds()) {
            com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity cluster =
                    obproxyService.nullSafeGetCluster(obproxyClusterId);
            // A link counts as existing only when both the cluster name and the ob cluster id
            // match. The same name with another id gets a new link.
            boolean linked = cluster.getObLinks().stream()
                    .anyMatch(l -> l.getObClusterName().equals(obLink.getClusterName())
                            && l.getObClusterId().equals(obLink.getObClusterId()));
            if (linked) {
                continue;
            }
            com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity link =
                    new com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity();
            link.setObproxyCluster(cluster);
            link.setObClusterName(obLink.getClusterName());
            link.setObClusterId(obLink.getObClusterId());
            link.setUsername(obLink.getUsername());
            // Each new link records the username from the parameter and points back to its proxy
            // cluster entity.
            obLinkRepository.save(link);
        }
    }
}
