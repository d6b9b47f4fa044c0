/*
 * Runs a full multi-cluster switchover as one manual task of six subtasks in a fixed order. The
 * order is lock, pre-check, McObSwitchoverToStandbyTask, McObSwitchoverToPrimaryTask, local role
 * update, and unlock. The test then checks that the standby ends PRIMARY and that no lock row
 * remains. Both clusters share one generated name and differ by ob cluster id. saveCluster gives
 * each of them a running server on a host that runs an observer, and only the primary gets a
 * monitor credential. The remote-call executor id is set to this OCP instance's own cluster id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class McObSwitchoverTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private OcpClusterManager ocpClusterManager;
    @Autowired
    private HostTaskFixture hostTaskFixture;
    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void switchoverLocksChecksSwitchesUpdatesTheRoleAndUnlocks() {
        // The name carries System.nanoTime, so the lock count at the end only sees rows for this
        // test's clusters.
        String name = "mc" + System.nanoTime();
        saveMonitorCredential(saveCluster(name, 1L, ObClusterType.PRIMARY));
        ObClusterEntity standby = saveCluster(name, 2L, ObClusterType.STANDBY);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, name);
        // Both ob cluster ids are named for locking, as strings; McUnlockObClusterTask at the end
        // must release them all, which the final count of zero checks.
        context.putList(ContextKey.MC_OPERATION_WILL_LOCK_OB_CLUSTER_IDS.getValue(), List.of("1", "2"));
        context.put(ContextKey.PRIMARY_OB_CLUSTER_ID, "1");
        context.put(ContextKey.STANDBY_OB_CLUSTER_ID, "2");
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID, ocpClusterManager.getCurrentOcpClusterId());
        // CLUSTER_ID is the standby's metadb id, not its ob cluster id; the FORMER and TARGET
        // types describe the role change its local record goes through.
        context.put(ContextKey.CLUSTER_ID, standby.getId());
        context.put(ContextKey.FORMER_CLUSTER_TYPE, ObClusterType.STANDBY.name());
        context.put(ContextKey.TARGET_CLUSTER_TYPE, ObClusterType.PRIMARY.name());
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("mc switchover")
                .andThen(new McLockObClusterTask())
                .andThen(new McObSwitchoverPreCheckTask())
                .andThen(new McObSwitchoverToStandbyTask())
                .andThen(new McObSwitchoverToPrimaryTask())
                .andThen(new McUpdateLocalObClusterRoleTask())
                .andThen(new McUnlockObClusterTask())
                .build(), context).getId();

        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());
        assertEquals(ObClusterType.PRIMARY, clusterDaoManager.nullSafeGetCluster(standby.getId()).getType());
        // Counts lock rows by cluster name straight from the meta database, so the check does not
        // depend on any lock API.
        assertEquals(0, metaJdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM mc_ob_cluster_lock WHERE cluster_name = ?", Integer.class, name));
    }

    private ObClusterEntity saveCluster(String name, Long obClusterId, ObClusterType type) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(name);
        cluster.setObClusterId(obClusterId);
        cluster.setType(type);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setIp("127.0.0." + obClusterId);
        server.setHostId(hostTaskFixture.saveHostRunningObserver(cluster, server.getIp()));
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        return cluster;
    }

    /**
     * Creates an OB credential for the cluster's sys tenant with user ocp_monitor, named after the
     * cluster and tied to both its metadb id and its name.
     */
    private void saveMonitorCredential(ObClusterEntity cluster) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setName(cluster.getName());
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("ocp_monitor").password("pw").build());
        credentialService.createCredential(param);
    }
}
