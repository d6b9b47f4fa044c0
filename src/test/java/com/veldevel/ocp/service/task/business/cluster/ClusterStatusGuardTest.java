/*
 * Checks that PrepareRestartClusterTask moves a RUNNING cluster to RESTARTING, and that when a
 * later subtask fails the rollback leaves the cluster RUNNING.
 */
package com.veldevel.ocp.service.task.business.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

@SpringBootTest
class ClusterStatusGuardTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void restartGuardSetsRestartingAndItsRollbackRestoresRunning() {
        // Only the name, OB cluster id and RUNNING status are set, which is all this guard needs.
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("guard" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());

        // A task with just the guard, which is expected to succeed and leave RESTARTING behind.
        long ok = taskInstanceManager.submitManualTask(new TemplateBuilder().name("restart guard")
                .andThen(new PrepareRestartClusterTask()).build(), context).getId();
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, ok).getStatus());
        assertEquals(ObClusterStatus.RESTARTING, clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());

        // The cluster is still RESTARTING from the first run when this task starts, yet RUNNING is
        // expected after the failing subtask triggers rollback.
        long failed = taskInstanceManager.submitManualTask(new TemplateBuilder().name("restart guard and fail")
                .andThen(new PrepareRestartClusterTask()).andThen(new FailingSubtask()).build(), context).getId();
        assertEquals(TaskState.FAILED, TaskWait.waitForEnd(taskInstanceManager, failed).getStatus());
        assertEquals(ObClusterStatus.RUNNING, clusterDaoManager.nullSafeGetCluster(cluster.getId()).getStatus());
    }
}
