package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.Objects;

/**
 * The database clusters known to all management instances, asked through one instance. With a
 * single instance, that instance's metadb is the whole record.
 */
public class McObClusterOperationManager {
    private final OcpCluster ocpCluster;

    public McObClusterOperationManager(OcpCluster ocpCluster) {
        this.ocpCluster = ocpCluster;
    }

    /**
     * Null when no cluster has this name and id.
     */
    public McObCluster getMcObClusterByNameAndObClusterId(String clusterName, Long obClusterId) {
        return clusterDaoManager().getByNameAndObClusterId(clusterName, obClusterId).map(this::toMcObCluster)
                .orElse(null);
    }

    /**
     * Null when the cluster is not one of the given instance.
     */
    public McObCluster getMcObClusterByOcpClusterIdAndOcpObClusterId(Long ocpClusterId, Long ocpObClusterId) {
        if (!Objects.equals(ocpClusterId, ocpCluster.getId())) {
            return null;
        }
        return clusterDaoManager().tryGetObClusterById(ocpObClusterId).map(this::toMcObCluster).orElse(null);
    }

    /**
     * Null when no primary cluster has this name.
     */
    public McObCluster getPrimaryMcObClusterByName(String clusterName) {
        return clusterDaoManager().listClusters(clusterName).stream()
                .filter(c -> c.getType() == ObClusterType.PRIMARY)
                .findFirst()
                .map(this::toMcObCluster)
                .orElse(null);
    }

    public McObCluster toMcObCluster(ObClusterEntity entity) {
        McObCluster mcObCluster = new McObCluster();
        mcObCluster.setOcpClusterId(ocpCluster.getId());
        mcObCluster.setOcpObClusterId(entity.getId());
        mcObCluster.setObClusterName(entity.getName());
        mcObCluster.setObClusterId(entity.getObClusterId());
        mcObCluster.setType(entity.getType());
        mcObCluster.setObVersion(entity.getObVersion());
        mcObCluster.setRootserverJson(entity.getRootserverJson());
        return mcObCluster;
    }

    private static ClusterDaoManager clusterDaoManager() {
        return BeanUtils.getBean(ClusterDaoManager.class);
    }
}
