/*
 * Checks that TriggerCompactionTask, run alone on a cluster with one saved tenant, leaves that
 * tenant with a newer frozen SCN and a last SCN equal to it. The tenant's compaction state is read
 * once before the task is submitted and once after the task has ended with SUCCESSFUL, both times
 * through the same lookup helper. The task's context holds only the cluster's id and name.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.model.TenantCompaction;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class TriggerCompactionTaskTest {

    @Autowired
    private ObClusterFixture fixture;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TenantCompactionService tenantCompactionService;

    @Test
    void theTenantsOfAnIdleClusterGetAMajorCompaction() {
        ObClusterEntity cluster = fixture.saveClusterWithServer().getCluster();
        ObTenantEntity tenant = fixture.saveTenant(cluster, "tenant1");
        // Read before the task is submitted, so the comparison below sees only what happened while
        // the task ran.
        long before = compaction(cluster, tenant).getFrozenScn();
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        long id = taskInstanceManager.submitManualTask(new TemplateBuilder().name("trigger compaction")
                .andThen(new TriggerCompactionTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, ObClusterFixture.waitForEnd(taskInstanceManager, id, 60).getStatus());
        TenantCompaction after = compaction(cluster, tenant);
        // A strictly larger frozen SCN shows a new freeze took place, and the equality below
        // requires the tenant's last SCN to have reached that same freeze.
        assertTrue(after.getFrozenScn() > before);
        assertEquals(after.getFrozenScn(), after.getLastScn());
    }

    /**
     * Picks this tenant's entry out of all compactions of the cluster, matched on tenant id;
     * orElseThrow fails the test with NoSuchElementException when the tenant has no entry.
     */
    private TenantCompaction compaction(ObClusterEntity cluster, ObTenantEntity tenant) {
        return tenantCompactionService.getAllTenantCompactions(cluster.getId()).stream()
                .filter(c -> c.getTenantId().equals(tenant.getId())).findFirst().orElseThrow();
    }
}
