package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The management instances this server knows; a single instance here (multi-cluster mode is off by default).
 */
@Component
public class OcpClusterManager {

    /**
     * The management instance clusters joined in multi-cluster mode: none, as this instance runs
     * alone.
     */
    public List<OcpCluster> getAllOcpClusters() {
        return List.of();
    }
}
