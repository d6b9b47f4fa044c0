/*
 * Runs multi-cluster failover and TDE subtasks one at a time through the task engine, then checks
 * the metadb and the tenant parameters. Each test seeds clusters and tenants through
 * ObClusterFixture and ClusterDaoManager and fills a Context. It then uses run to wrap a single
 * subtask in a manual task and wait for its end state. The failover test relies on two clusters
 * that share one name and differ only in ob cluster id. The TDE test covers both the local
 * TENANT_ID path and the McTenantKey path, which names a tenant by OCP cluster id and tenant id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class McFailoverAndTdeTasksTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ObAccessorFactory obAccessorFactory;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private OcpClusterManager ocpClusterManager;

    @Test
    void afterAFailoverTheLostClustersAreDroppedAndTheStandbyIsPrimary() {
        // Both clusters get this name and are told apart by ob cluster id: 1 for the lost primary
        // and 2 for the standby, matching the strings put in the context below.
        String name = "fo" + System.nanoTime();
        ObClusterEntity lost = saveCluster(name, 1L, ObClusterType.PRIMARY);
        // The lost cluster gets a server and a tenant, so it has dependent rows; the tenant's
        // removal along with the cluster is asserted at the end.
        ObServerEntity lostServer = new ObServerEntity();
        lostServer.setCluster(lost);
        lostServer.setIp("127.0.12.1");
        lostServer.setPort(2882);
        lostServer.setSqlPort(2881);
        lostServer.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(lostServer);
        ObTenantEntity lostTenant = fixture.saveTenant(lost, "t" + System.nanoTime());
        ObClusterEntity standby = saveCluster(name, 2L, ObClusterType.STANDBY);
        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, name);
        // The lost ob cluster ids go in as a list of strings under the key's string value; here
        // the list holds only "1".
        context.putList(ContextKey.OB_CLUSTER_IDS.getValue(), List.of("1"));
        context.put(ContextKey.STANDBY_OB_CLUSTER_ID, "2");

        assertEquals(TaskState.SUCCESSFUL, run(context, new McObFailoverUpdateMcObClusterTask()));

        assertTrue(clusterDaoManager.tryGetObClusterById(lost.getId()).isEmpty());
        assertTrue(tenantDaoManager.getTenant(lostTenant.getId()).isEmpty());
        // The standby keeps its row, but its type is switched from STANDBY to PRIMARY.
        assertEquals(ObClusterType.PRIMARY, clusterDaoManager.nullSafeGetCluster(standby.getId()).getType());
    }

    @Test
    void internalTdeIsEnabledOnATenantAndOnATenantNamedAcrossInstances() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        // The cluster is made PRIMARY before any tenant is saved under it.
        clusterDaoManager.updateClusterType(cluster.getId(), ObClusterType.PRIMARY);
        ObTenantEntity local = fixture.saveTenant(cluster, "t" + System.nanoTime());
        Context context = new Context();
        context.put(ContextKey.TENANT_ID, local.getId());
        context.put(ContextKey.TENANT_TDE_METHOD, "internal");
        assertEquals(TaskState.SUCCESSFUL, run(context, new EnableTenantTdeTask()));
        assertEquals("internal", tdeMethod(local));

        ObTenantEntity remote = fixture.saveTenant(cluster, "t" + System.nanoTime());
        Context mcContext = new Context();
        // McTenantKey pairs this OCP instance's cluster id with the tenant id and is serialized to
        // JSON, so McEnableTenantTdeTask finds the tenant through this key rather than through
        // TENANT_ID.
        mcContext.put(ContextKey.MC_TENANT_KEY_ID, JsonUtils.toJsonString(
                new McTenantKey(ocpClusterManager.getCurrentOcpClusterId(), remote.getId())));
        mcContext.put(ContextKey.TENANT_TDE_METHOD, "internal");
        assertEquals(TaskState.SUCCESSFUL, run(mcContext, new McEnableTenantTdeTask()));
        assertEquals("internal", tdeMethod(remote));
    }

    /**
     * Opens an accessor on the tenant, reads its tde_method parameter and returns the value of the
     * first entry, so it expects the parameter list to be non-empty.
     */
    private String tdeMethod(ObTenantEntity tenant) {
        return obAccessorFactory.createObAccessor(tenant.getId()).parameter().getParameter("tde_method").get(0)
                .getValue();
    }

    private ObClusterEntity saveCluster(String name, Long obClusterId, ObClusterType type) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(name);
        cluster.setObClusterId(obClusterId);
        cluster.setType(type);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        return cluster;
    }

    /**
     * Builds a one-step template named "mc cluster", submits it with the given context as a manual
     * task, blocks until TaskWait reports its end and returns only the final status.
     */
    private TaskState run(Context context, Subtask subtask) {
        long taskId = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("mc cluster").andThen(subtask).build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus();
    }
}
