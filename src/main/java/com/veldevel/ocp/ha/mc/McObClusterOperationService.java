package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Database clusters across the management instances, as seen from this one.
 */
@Service
public class McObClusterOperationService {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private McObClusterOperationManager mcObClusterOperationManager;

    /**
     * The cluster of this instance with the given id, with the primary and standby clusters of its
     * name.
     */
    public List<McObCluster> getAllPrimaryStandbyMcObClustersWithId(Long ocpObClusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(ocpObClusterId);
        return clusterDaoManager.listClusters(cluster.getName()).stream().map(mcObClusterOperationManager::toMcObCluster).toList();
    }

    /**
     * The clusters this instance manages under the given id: none or one.
     */
    public List<McObCluster> getLocalMcObClusters(Long ocpObClusterId) {
        return clusterDaoManager.tryGetObClusterById(ocpObClusterId).map(mcObClusterOperationManager::toMcObCluster).stream().toList();
    }

    @Autowired
    private com.veldevel.ocp.obops.cluster.ClusterOperationService clusterOperationService;

    /**
     * This instance manages every cluster of the name itself, so the upgrade runs here as within
     * one instance.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance upgradeCluster(Long clusterId,
            com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam param) {
        return clusterOperationService.upgradeCluster(clusterId, param);
    }
}
