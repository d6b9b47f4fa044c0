package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Operations on database clusters that several management instances share: an instance locks the
 * clusters an operation changes, so that no other instance changes them meanwhile (table
 * mc_ob_cluster_lock, in the leader's metadb, here this server's own).
 */
@Slf4j
@Component
public class OcpMultiClusterService {

    @Autowired
    private OcpClusterManager ocpClusterManager;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    public OcpCluster getCurrentOcpCluster() {
        return ocpClusterManager.getCurrentOcpCluster();
    }

    /**
     * Locks all the clusters for this instance, or none: fails if one is locked already.
     */
    @Transactional
    public void lockObClusters(List<McObCluster> mcObClusters) {
        Long lockerId = ocpClusterManager.getCurrentOcpClusterId();
        for (McObCluster cluster : mcObClusters) {
            int rows = metaJdbcTemplate.update("INSERT IGNORE INTO mc_ob_cluster_lock (cluster_name, ob_cluster_id, "
                    + "locker_id, locked_at) VALUES (?, ?, ?, ?)", cluster.getObClusterName(),
                    cluster.getObClusterId(), lockerId, Timestamp.from(Instant.now()));
            ExceptionUtils.unExpected(rows > 0, "ob cluster is locked by another operation",
                    cluster.getObClusterName(), cluster.getObClusterId());
            log.info("Locked ob cluster {}:{} for ocp cluster {}", cluster.getObClusterName(),
                    cluster.getObClusterId(), lockerId);
        }
    }

    /**
     * Releases the locks this instance holds on the clusters.
     */
    @Transactional
    public void unlockObClusters(List<McObCluster> mcObClusters) {
        Long lockerId = ocpClusterManager.getCurrentOcpClusterId();
        for (McObCluster cluster : mcObClusters) {
            metaJdbcTemplate.update("DELETE FROM mc_ob_cluster_lock WHERE cluster_name = ? AND ob_cluster_id = ? "
                    + "AND locker_id = ?", cluster.getObClusterName(), cluster.getObClusterId(), lockerId);
        }
    }
}
