package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.service.credential.CredentialService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cluster operations across management instances; here always run on this one.
 */
@Component
public class McObClusterAdapter {

    @Autowired
    private CredentialService credentialService;

    /**
     * The password of a user of the sys tenant of the (primary) cluster, as kept in the credentials.
     */
    public String getPrimaryClusterSysPassword(String clusterName, String username) {
        return credentialService.acquireObPassword(clusterName, "sys", username);
    }

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Stores the rootservice list of the cluster with this name and OB cluster id.
     */
    public void updateRootServerJson(String clusterName, Long obClusterId, String type, String rootServerJson) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId);
        clusterDaoManager.updateRootServerJson(cluster.getId(), rootServerJson);
    }

    /**
     * The primary cluster of this name.
     */
    public Cluster getRemotePrimaryCluster(String clusterName) {
        ObClusterEntity primary = clusterDaoManager.getPrimaryCluster(clusterName);
        Cluster cluster = new Cluster();
        cluster.setId(primary.getId());
        cluster.setName(primary.getName());
        cluster.setObClusterId(primary.getObClusterId());
        cluster.setType(primary.getType());
        cluster.setStatus(primary.getStatus());
        cluster.setSyncStatus(primary.getSyncStatus());
        cluster.setAttributes(ClusterAttributes.from(primary.getAttributesJson()));
        cluster.setRootServers(ClusterModelMapper.toRootSeverList(primary.getRootserverJson()));
        return cluster;
    }
}
