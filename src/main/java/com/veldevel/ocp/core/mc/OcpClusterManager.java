/*
 * Every public lookup first calls getCurrentOcpClusterId. That call reads the single mc_ocp_config
 * row and, if the row is missing, registers this server in its metadb as cluster 1, LEADER and
 * NORMAL. Only then are the mc_ocp_cluster rows read, through an OcpClusterOperationManager over
 * this server's own metadb JdbcTemplate. So the first call on an empty metadb writes rows, and
 * later calls only read.
 */
package com.veldevel.ocp.core.mc;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectTemplate;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.property.OcpMetaProperties;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The management instances this server knows; a single instance here (multi-cluster mode is off by default).
 */
@Component
public class OcpClusterManager {

    /**
     * Id under which this server registers itself when its metadb knows no instance yet.
     */
    private static final long FIRST_OCP_CLUSTER_ID = 1L;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Value("${spring.application.name:ocp}")
    private String applicationName;

    public Long getCurrentOcpClusterId() {
        List<Long> ids = metaJdbcTemplate.queryForList("SELECT ocp_cluster_id FROM mc_ocp_config WHERE id = 1",
                Long.class);
        // A present row means registration already happened, so the recorded id is returned.
        if (!ids.isEmpty()) {
            return ids.get(0);
        }
        register();
        // Returned without reading mc_ocp_config back.
        return FIRST_OCP_CLUSTER_ID;
    }

    public OcpCluster getCurrentOcpCluster() {
        return getOcpCluster(getCurrentOcpClusterId());
    }

    public OcpCluster getOcpCluster(Long id) {
        // Called only so that the rows exist before the lookup; its result is ignored, so
        // getOcpCluster(2) still looks up 2.
        getCurrentOcpClusterId();
        // A new manager for each call, but it wraps the shared metaJdbcTemplate, so no new
        // connection setup is made.
        return localOperationManager().getOcpCluster(id);
    }

    public List<OcpCluster> getAllOcpClusters() {
        getCurrentOcpClusterId();
        return localOperationManager().getOcpClusters();
    }

    /**
     * The instance recorded as LEADER in this server's metadb, null while there is none (during a
     * switchover).
     */
    public OcpCluster getLeaderOcpCluster() {
        // Takes the first LEADER in id order, because getOcpClusters sorts by id.
        return getAllOcpClusters().stream()
                .filter(cluster -> OcpClusterRole.LEADER.equals(cluster.getRole()))
                .findFirst().orElse(null);
    }

    private OcpClusterOperationManager localOperationManager() {
        return new OcpClusterOperationManager(
                new OcpMetadbConnectTemplate(ocpMetaProperties.getMetaDbProperties(), metaJdbcTemplate));
    }

    /**
     * A server alone is the leader of itself, working on its own metadb.
     */
    private synchronized void register() {
        OcpClusterProperty.MetaDbProperties properties = ocpMetaProperties.getMetaDbProperties();
        // synchronized orders calls within this process only. INSERT IGNORE leaves an existing row
        // as it is, so a repeated registration changes nothing.
        metaJdbcTemplate.update("INSERT IGNORE INTO mc_ocp_cluster (id, name, role, status, metadb_host, "
                + "metadb_port, metadb_database, metadb_username) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                FIRST_OCP_CLUSTER_ID, applicationName, OcpClusterRole.LEADER.name(), OcpClusterStatus.NORMAL.name(),
                properties.getHost(), properties.getPort(), properties.getDatabase(), properties.getUsername());
        // Once this row exists, getCurrentOcpClusterId reads it and no longer registers.
        metaJdbcTemplate.update("INSERT IGNORE INTO mc_ocp_config (id, ocp_cluster_id, role) VALUES (1, ?, ?)",
                FIRST_OCP_CLUSTER_ID, OcpClusterRole.LEADER.name());
        // Only the id is given; the other columns of local_ocp_cluster_status are left to the
        // table.
        metaJdbcTemplate.update("INSERT IGNORE INTO local_ocp_cluster_status (id) VALUES (?)", FIRST_OCP_CLUSTER_ID);
    }
}
