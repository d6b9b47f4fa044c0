package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.obops.cluster.ClusterService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The database clusters of all management instances, as the leader records them. With this server
 * the only instance, they are the clusters of its own metadb.
 */
@Component
@RequiredArgsConstructor
public class McObClusterOperationManager {

    private final ObClusterRepository obClusterRepository;
    private final OcpClusterManager ocpClusterManager;

    /**
     * Null when no such cluster is recorded.
     */
    public McObCluster getMcObClusterByNameAndObClusterId(String clusterName, Long obClusterId) {
        return obClusterRepository.findByNameAndObClusterId(clusterName, obClusterId).map(this::toMcObCluster)
                .orElse(null);
    }

    /**
     * Null when the instance is not this one or the cluster is not recorded.
     */
    public McObCluster getMcObClusterByOcpClusterIdAndOcpObClusterId(Long ocpClusterId, Long ocpObClusterId) {
        if (!ocpClusterManager.getCurrentOcpClusterId().equals(ocpClusterId)) {
            return null;
        }
        return obClusterRepository.findById(ocpObClusterId).map(this::toMcObCluster).orElse(null);
    }

    public List<McObCluster> getOcpObClustersByName(String clusterName) {
        return obClusterRepository.findByName(clusterName).stream().map(this::toMcObCluster)
                .collect(Collectors.toList());
    }

    /**
     * Null when the cluster of that name has no primary.
     */
    public McObCluster getPrimaryMcObClusterByName(String clusterName) {
        return obClusterRepository.findByNameAndType(clusterName, ObClusterType.PRIMARY).stream()
                .map(this::toMcObCluster).findFirst().orElse(null);
    }

    @Transactional
    public void updateMcObClusterName(String clusterName, Long obClusterId, String newClusterName) {
        obClusterRepository.updateName(clusterName, obClusterId, newClusterName);
    }

    @Transactional
    public void updateMcObClusterType(String clusterName, Long obClusterId, ObClusterType type) {
        obClusterRepository.findByNameAndObClusterId(clusterName, obClusterId)
                .ifPresent(cluster -> obClusterRepository.updateType(cluster.getId(), type));
    }

    public McObCluster toMcObCluster(ObClusterEntity entity) {
        return McObCluster.builder()
                .ocpClusterId(ocpClusterManager.getCurrentOcpClusterId())
                .ocpObClusterId(entity.getId())
                .obClusterName(entity.getName())
                .obClusterId(entity.getObClusterId())
                .obVersion(entity.getObVersion())
                .type(entity.getType())
                .status(entity.getStatus())
                .rootserverJson(entity.getRootserverJson())
                .build();
    }

    private final ClusterService clusterService;

    /**
     * Drops the record of the cluster with this name and cluster id. Here the record is the cluster
     * itself, so it goes with its tenants, zones and servers.
     */
    public void deleteByClusterNameAndObClusterId(String clusterName, Long obClusterId) {
        obClusterRepository.findByNameAndObClusterId(clusterName, obClusterId).ifPresent(cluster -> {
            clusterService.deleteClusterRelatedInfo(cluster.getId());
            clusterService.deleteClusterInfo(cluster.getId());
        });
    }
}
