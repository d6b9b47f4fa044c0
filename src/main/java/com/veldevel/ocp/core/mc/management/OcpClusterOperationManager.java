package com.veldevel.ocp.core.mc.management;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectTemplate;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads and changes the management instances recorded in one metadb (table mc_ocp_cluster) and the
 * role that metadb's own instance is configured with (table mc_ocp_config).
 */
public class OcpClusterOperationManager {

    private static final String SELECT_CLUSTER =
            "SELECT id, name, role, status, metadb_host, metadb_port, metadb_database, metadb_username "
                    + "FROM mc_ocp_cluster";

    private final OcpClusterProperty.MetaDbProperties connectProperties;
    private final JdbcTemplate jdbcTemplate;

    public OcpClusterOperationManager(OcpClusterProperty.MetaDbProperties connectProperties) {
        this(new OcpMetadbConnectTemplate(connectProperties));
    }

    public OcpClusterOperationManager(OcpMetadbConnectTemplate connectTemplate) {
        this.connectProperties = connectTemplate.getProperties();
        this.jdbcTemplate = connectTemplate.getJdbcTemplate();
    }

    public List<OcpCluster> getOcpClusters() {
        return jdbcTemplate.query(SELECT_CLUSTER + " ORDER BY id", this::toOcpCluster);
    }

    public OcpCluster getOcpCluster(Long id) {
        List<OcpCluster> clusters = jdbcTemplate.query(SELECT_CLUSTER + " WHERE id = ?", this::toOcpCluster, id);
        return clusters.isEmpty() ? null : clusters.get(0);
    }

    /**
     * Sets the status only if it is still the former one; an OFFLINE row counts as matching.
     */
    public boolean compareAndSetStatusIgnoreOffline(Long id, OcpClusterStatus target, OcpClusterStatus former) {
        return jdbcTemplate.update("UPDATE mc_ocp_cluster SET status = ? WHERE id = ? AND status IN (?, ?)",
                target.name(), id, former.name(), OcpClusterStatus.OFFLINE.name()) > 0;
    }

    /**
     * Sets role and status only if both are still the former ones; an OFFLINE row counts as matching
     * the former status.
     */
    public boolean compareAndSetRoleAndStatusIgnoreOffline(Long id, OcpClusterRole targetRole,
            OcpClusterStatus targetStatus, OcpClusterRole formerRole, OcpClusterStatus formerStatus) {
        return jdbcTemplate.update("UPDATE mc_ocp_cluster SET role = ?, status = ? "
                + "WHERE id = ? AND role = ? AND status IN (?, ?)", targetRole.name(), targetStatus.name(), id,
                formerRole.name(), formerStatus.name(), OcpClusterStatus.OFFLINE.name()) > 0;
    }

    public void setRoleAndStatus(Long id, OcpClusterRole role, OcpClusterStatus status) {
        jdbcTemplate.update("UPDATE mc_ocp_cluster SET role = ?, status = ? WHERE id = ?", role.name(),
                status.name(), id);
    }

    /**
     * The role the instance owning this metadb is configured with.
     */
    public OcpClusterRole getRole() {
        List<String> roles = jdbcTemplate.queryForList("SELECT role FROM mc_ocp_config WHERE id = 1", String.class);
        return roles.isEmpty() ? null : OcpClusterRole.valueOf(roles.get(0));
    }

    public boolean updateConfigRole(OcpClusterRole role) {
        return jdbcTemplate.update("UPDATE mc_ocp_config SET role = ? WHERE id = 1", role.name()) > 0;
    }

    /**
     * Replication definitions that still copy records from the given instance into this metadb.
     */
    public int getValidReplicationDefinitionCount(long sourceOcpClusterId) {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM mc_replication_definition "
                + "WHERE source_ocp_cluster_id = ? AND valid = 1", Integer.class, sourceOcpClusterId);
        return count == null ? 0 : count;
    }

    public int getRunningReplicationTaskCount() {
        Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM mc_replication_task "
                + "WHERE status IN ('PENDING', 'RUNNING')", Integer.class);
        return count == null ? 0 : count;
    }

    private OcpCluster toOcpCluster(ResultSet rs, int rowNum) throws SQLException {
        OcpClusterProperty.MetaDbProperties properties = new OcpClusterProperty.MetaDbProperties();
        properties.setHost(rs.getString("metadb_host"));
        properties.setPort(rs.getString("metadb_port"));
        properties.setDatabase(rs.getString("metadb_database"));
        properties.setUsername(rs.getString("metadb_username"));
        // metadb passwords are not stored: the instances share the credential of this metadb
        properties.setPassword(connectProperties.getPassword());
        return OcpCluster.builder()
                .id(rs.getLong("id"))
                .name(rs.getString("name"))
                .role(OcpClusterRole.valueOf(rs.getString("role")))
                .status(OcpClusterStatus.valueOf(rs.getString("status")))
                .connectProperties(properties)
                .build();
    }
}
