/*
 * Turns the server rows of one recorded database cluster into McObServer records. Each record
 * carries the current management instance id, its own row id, host id, IP, port and SQL port.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McObServer;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The servers of the database clusters a management instance records in its metadb; here this
 * server's.
 */
@Component
@RequiredArgsConstructor
public class ObServerOperationManager {

    private final ObClusterRepository obClusterRepository;
    private final OcpClusterManager ocpClusterManager;

    /**
     * The servers not deleted; empty when the cluster is not recorded.
     */
    public List<McObServer> getObServersByClusterNameAndObClusterId(String clusterName, Long obClusterId) {
        // Read once before the stream, so every record built below carries the same instance id.
        Long ocpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        // The name and the cluster id together pick the cluster. Optional.map sends a missing
        // cluster to the orElse branch, so no null list comes back.
        return obClusterRepository.findByNameAndObClusterId(clusterName, obClusterId)
                .map(cluster -> cluster.getServers().stream()
                        .filter(server -> server.isNotDeleted())
                        .map(server -> McObServer.builder()
                                .ocpClusterId(ocpClusterId)
                                .id(server.getId())
                                .hostId(server.getHostId())
                                .ip(server.getIp())
                                .port(server.getPort())
                                .sqlPort(server.getSqlPort())
                                .build())
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
