package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The management instances this server knows; a single instance here (multi-cluster mode is off by default).
 */
@Component
public class OcpClusterManager {

    @Value("${ocp.cluster.id:1}")
    private Long currentOcpClusterId;

    @Value("${ocp.cluster.name:ocp}")
    private String currentOcpClusterName;

    public Long getCurrentOcpClusterId() {
        return currentOcpClusterId;
    }

    public OcpCluster getCurrentOcpCluster() {
        OcpCluster current = new OcpCluster();
        current.setId(currentOcpClusterId);
        current.setName(currentOcpClusterName);
        return current;
    }

    /**
     * With a single instance, this instance leads.
     */
    public OcpCluster getLeaderOcpCluster() {
        return getCurrentOcpCluster();
    }

    /**
     * Null for an id that is no known instance.
     */
    public OcpCluster getOcpCluster(Long ocpClusterId) {
        return currentOcpClusterId.equals(ocpClusterId) ? getCurrentOcpCluster() : null;
    }

    /**
     * Every management instance cluster known: this one alone.
     */
    public List<OcpCluster> getAllOcpClusters() {
        return List.of(getCurrentOcpCluster());
    }
}
