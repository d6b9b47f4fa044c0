/*
 * Checks ClusterDaoManager and TenantDaoManager against the metadb, and PrepareStopClusterTask
 * through the task engine. The first test saves a cluster, then a zone, a server and a tenant that
 * point at it, and reads each back by id or name; an unknown id gives NotFoundException. The
 * second test runs the prepare-stop task alone and expects the cluster to move to STOPPING. It
 * then runs the task followed by a failing subtask and expects the rollback to return the cluster
 * to RUNNING.
 */
package com.veldevel.ocp.obops.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.task.business.cluster.PrepareStopClusterTask;

@SpringBootTest
class ClusterDaoManagerTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void clusterWithZonesServersAndTenantsIsSavedAndReadBack() {
        // Each entity is saved after the ones it refers to: the zone points at the cluster, and
        // the server at both.
        ObClusterEntity cluster = saveRunningCluster();
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        server.setIp("127.0.0.1");
        server.setPort(2882);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName("sys");
        tenant.setObTenantId(1L);
        tenant.setStatus(TenantStatus.NORMAL);
        tenantDaoManager.saveTenant(tenant);

        // The ids used here are read from the instances passed to save, which the test expects
        // save to fill in.
        ObClusterEntity read = clusterDaoManager.nullSafeGetCluster(cluster.getId());
        assertEquals(cluster.getName(), read.getName());
        assertEquals(List.of("zone1"), clusterDaoManager.findAllByClusterId(cluster.getId()).stream()
                .map(ObZoneEntity::getName).toList());
        assertEquals("zone1", clusterDaoManager.nullSafeGetServer(server.getId()).getZone().getName());
        // getSysTenant is expected to return the "sys" tenant just saved for this cluster.
        assertEquals(tenant.getId(), tenantDaoManager.getSysTenant(cluster.getId()).getId());
        assertEquals("sys", tenantDaoManager.nullSafeGetTenant(cluster.getId(), "sys").getName());

        // No saved entity is expected to carry the id -1, so both lookups must miss.
        assertThrows(NotFoundException.class, () -> clusterDaoManager.nullSafeGetCluster(-1L));
        assertThrows(NotFoundException.class, () -> tenantDaoManager.nullSafeGetTenant(-1L));
    }

    @Test
    void prepareStopMovesTheStatusAndItsRollbackRestoresIt() {
        Long clusterId = saveRunningCluster().getId();
        Context context = new Context();
        // The same context, holding only the cluster id, is reused by both tasks below.
        context.put(ContextKey.CLUSTER_ID, clusterId);
        long ok = taskInstanceManager.submitManualTask(new TemplateBuilder().name("stop")
                .andThen(new PrepareStopClusterTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, ok).getStatus());
        assertEquals(ObClusterStatus.STOPPING, clusterDaoManager.nullSafeGetCluster(clusterId).getStatus());

        // The failing subtask follows the prepare step, so the prepare step has already run when
        // the task fails and its rollback is what sets the status.
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("stop and fail")
                .andThen(new PrepareStopClusterTask()).andThen(new FailingSubtask()).build(), context).getId();
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        // The cluster was already STOPPING when this task began, yet the test expects RUNNING
        // rather than the status the task found.
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(clusterId).getStatus());
    }

    private ObClusterEntity saveRunningCluster() {
        ObClusterEntity cluster = new ObClusterEntity();
        // nanoTime keeps cluster names unique between tests, while every cluster saved here shares
        // obClusterId 1.
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        return cluster;
    }
}
