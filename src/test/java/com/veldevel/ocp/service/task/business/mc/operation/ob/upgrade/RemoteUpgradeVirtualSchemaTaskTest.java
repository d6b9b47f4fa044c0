/*
 * Checks that a manual task whose only step is RemoteUpgradeVirtualSchemaTask ends with two
 * successful task instances: the outer one and a separate "Upgrade virtual schema" instance. Setup
 * saves a running primary cluster, a root credential for its sys tenant and one running observer
 * on a host from HostTaskFixture. The context then names the cluster and lists its obClusterId as
 * the primary id. It also sets this server's OCP cluster id as the remote-call caller and the
 * cluster's entity id as the primary cluster id. After the task ends, the test reads the operating
 * cluster id from the outer context and inspects the instance created next.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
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
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class RemoteUpgradeVirtualSchemaTaskTest {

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

    @Test
    void theUpgradeStepIsSentAsARemoteTemplateAndRunsHere() {
        ObClusterEntity cluster = new ObClusterEntity();
        // The nanoTime suffix gives each run a new cluster name, and the credential saved below
        // reuses that name.
        cluster.setName("up" + System.nanoTime());
        // The value 7 is the cluster id that reappears as the string "7" in the primary cluster id
        // list below.
        cluster.setObClusterId(7L);
        cluster.setType(ObClusterType.PRIMARY);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        // The credential reads cluster.getId(), so this call has to follow save, which assigns
        // that id.
        saveRootCredential(cluster);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setIp("127.0.0.7");
        // The host is registered for the server's IP, so the IP must be set on the line before
        // this one.
        server.setHostId(hostTaskFixture.saveHostRunningObserver(cluster, server.getIp()));
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        // The step is added with this list key, and the list holds obClusterId 7 as a string, not
        // the entity id.
        context.putList(ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS, List.of("7"));
        // The caller id is the current OCP cluster's own id, so caller and executor are the same
        // process.
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID, ocpClusterManager.getCurrentOcpClusterId());
        context.put(ContextKey.PRIMARY_CLUSTER_ID, cluster.getId());
        long taskId = taskInstanceManager.submitManualTask(new TemplateBuilder().name("mc upgrade")
                .andThen(new RemoteUpgradeVirtualSchemaTask(), ContextKey.MC_OPERATION_PRIMARY_OB_CLUSTER_IDS)
                .build(), context).getId();

        TaskInstance task = TaskWait.waitForEnd(taskInstanceManager, taskId);
        assertEquals(TaskState.SUCCESSFUL, task.getStatus());
        // The operating cluster id is checked against the entity id from save, turned into a
        // string, not against 7.
        assertEquals(String.valueOf(cluster.getId()),
                task.getContext().get(ContextKey.MC_OPERATION_OPERATING_CLUSTER_ID));
        // the remote task ran in-process through the engine, with its own id
        TaskInstance remote = taskInstanceManager.getTaskInstance(taskId + 1);
        assertEquals("Upgrade virtual schema", remote.getName());
        assertEquals(TaskState.SUCCESSFUL, remote.getStatus());
        // The executor id was never put into the outer context, so it must have been set on the
        // remote instance's side.
        assertTrue(remote.getContext().contains(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID));
    }

    /**
     * Registers a root credential for the sys tenant, keyed by the cluster's entity id and name,
     * with validation turned off.
     */
    private void saveRootCredential(ObClusterEntity cluster) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setName(cluster.getName());
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("root").password("pw").build());
        credentialService.createCredential(param);
    }
}
