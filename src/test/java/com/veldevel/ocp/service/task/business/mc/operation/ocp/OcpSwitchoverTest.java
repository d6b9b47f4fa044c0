/*
 * Runs the seven switchover steps with this server as a follower taking over from a leader with id
 * 2. It uses two metadb connections: the local one, and a "peer" one whose database is set to
 * ocp_monitor. Both databases are seeded with mc_ocp_cluster rows, the current cluster as FOLLOWER
 * and id 2 as LEADER, and the local mc_ocp_config role is set to FOLLOWER. After the task the test
 * reads roles back from each side. A finally block puts the local rows and config back to LEADER
 * and drops the peer table.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.connection.OcpMetadbConnectTemplate;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;
import com.veldevel.ocp.core.mc.management.OcpClusterOperationManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This server (a follower here) takes over from a leader whose metadb is the monitor database.
 */
@SpringBootTest
class OcpSwitchoverTest {

    /**
     * The former leader's id; its rows are inserted into both databases and deleted from the local
     * one during cleanup.
     */
    private static final long LEADER_ID = 2L;

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private OcpClusterManager ocpClusterManager;
    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Test
    void theFollowerBecomesLeaderAndTheFormerLeaderAFollowerInTheMetadbs() {
        Long currentId = ocpClusterManager.getCurrentOcpClusterId();
        String name = ocpClusterManager.getCurrentOcpCluster().getName();
        OcpClusterProperty.MetaDbProperties local = ocpMetaProperties.getMetaDbProperties();
        OcpClusterProperty.MetaDbProperties peer = ocpMetaProperties.getMetaDbProperties();
        peer.setDatabase("ocp_monitor");
        JdbcTemplate localDb = new OcpMetadbConnectTemplate(local).getJdbcTemplate();
        JdbcTemplate peerDb = new OcpMetadbConnectTemplate(peer).getJdbcTemplate();
        // The peer database may not have this table, so it is created here with the eight columns
        // the inserts below fill in order.
        peerDb.execute("CREATE TABLE IF NOT EXISTS mc_ocp_cluster (id BIGINT NOT NULL PRIMARY KEY, "
                + "name VARCHAR(128) NOT NULL, role VARCHAR(32) NOT NULL, status VARCHAR(32) NOT NULL, "
                + "metadb_host VARCHAR(256), metadb_port VARCHAR(16), metadb_database VARCHAR(128), "
                + "metadb_username VARCHAR(128))");
        // try/finally makes the restoration run even when a step or an assertion fails.
        try {
            for (JdbcTemplate db : List.of(localDb, peerDb)) {
                // Deleting both ids first lets the inserts run again without primary-key clashes.
                db.update("DELETE FROM mc_ocp_cluster WHERE id IN (?, ?)", currentId, LEADER_ID);
                // The current cluster's row carries the local metadb host, port, database and
                // user; the former leader's row below carries the peer's.
                db.update("INSERT INTO mc_ocp_cluster VALUES (?, ?, 'FOLLOWER', 'NORMAL', ?, ?, ?, ?)",
                        currentId, name, local.getHost(), local.getPort(), local.getDatabase(), local.getUsername());
                db.update("INSERT INTO mc_ocp_cluster VALUES (?, 'former', 'LEADER', 'NORMAL', ?, ?, ?, ?)",
                        LEADER_ID, peer.getHost(), peer.getPort(), peer.getDatabase(), peer.getUsername());
            }
            // The local config row (id 1) is made FOLLOWER to match the seeded cluster rows.
            localDb.update("UPDATE mc_ocp_config SET role = 'FOLLOWER' WHERE id = 1");

            Context context = new Context();
            context.put(ContextKey.MC_OCP_CLUSTER_CURRENT_ID, currentId);
            context.put(ContextKey.MC_OCP_CLUSTER_LEADER_ID, LEADER_ID);
            // An empty follower list leaves only the current cluster and the former leader
            // involved.
            context.putList(ContextKey.MC_OCP_CLUSTER_FOLLOWER_ID_LIST, List.of());
            // The order is: current status to SWITCHING, former leader status, current role,
            // former leader role, candidate role, candidate config role, then current status back
            // to NORMAL.
            long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("ocp switchover")
                    .andThen(new OcpSwitchoverModifyCurrentStatusFromNormalToSwitchingTask())
                    .andThen(new OcpSwitchoverModifyFormerLeaderStatusTask())
                    .andThen(new OcpSwitchoverModifyCurrentRoleTask())
                    .andThen(new OcpSwitchoverModifyFormerLeaderRoleTask())
                    .andThen(new OcpSwitchoverModifyCandidateRoleTask())
                    .andThen(new OcpSwitchoverModifyCandidateConfigRoleTask())
                    .andThen(new ModifyCurrentStatusFromSwitchingToNormalTask())
                    .build(), context).getId();

            assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
            OcpClusterOperationManager localManager = new OcpClusterOperationManager(local);
            OcpClusterOperationManager peerManager = new OcpClusterOperationManager(peer);
            OcpCluster self = localManager.getOcpCluster(currentId);
            assertEquals(OcpClusterRole.LEADER, self.getRole());
            assertEquals(OcpClusterStatus.NORMAL, self.getStatus());
            // getRole() on the manager reads the config role, which is separate from the role in
            // the cluster row checked just above.
            assertEquals(OcpClusterRole.LEADER, localManager.getRole());
            // On the peer side the current cluster is expected as CANDIDATE, not LEADER, and the
            // former leader as FOLLOWER.
            assertEquals(OcpClusterRole.CANDIDATE, peerManager.getOcpCluster(currentId).getRole());
            assertEquals(OcpClusterRole.FOLLOWER, peerManager.getOcpCluster(LEADER_ID).getRole());
        } finally {
            // Cleanup leaves the local side with the current cluster as a LEADER with NORMAL
            // status and the config role as LEADER.
            localDb.update("DELETE FROM mc_ocp_cluster WHERE id = ?", LEADER_ID);
            localDb.update("UPDATE mc_ocp_cluster SET role = 'LEADER', status = 'NORMAL' WHERE id = ?", currentId);
            localDb.update("UPDATE mc_ocp_config SET role = 'LEADER' WHERE id = 1");
            // The peer table is dropped as a whole, not just this test's rows.
            peerDb.execute("DROP TABLE mc_ocp_cluster");
        }
    }
}
