/*
 * Tests ScheduledJobRunner, whose tick(jobId) runs one named job at once and returns a record of
 * its status and exec info. For a job that submits a task, the exec info reads "task <id>", and
 * submitted turns that back into the task instance. The tests cover system schedules, the way
 * tenant sync picks clusters and is skipped when none is ready, and job stats. The tenant test
 * changes the status of every cluster, and restores each one in finally.
 */
package com.veldevel.ocp.core.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ScheduledJobRunnerTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Test
    void eachSystemScheduleSubmitsItsTemplateAsSystem() {
        // Each of these jobs must submit a SYS_SCHEDULED task created by "system" that succeeds;
        // the job id is the assertion message.
        for (String id : List.of("GetAgentAlarmsSchedule", "TableCleaningSchedule",
                "CheckArbitrationServiceSchedule")) {
            TaskInstance task = submitted(runner.tick(id));
            assertEquals(TaskType.SYS_SCHEDULED, task.getType());
            assertEquals("system", task.getCreator());
            assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, task.getId()).getStatus(),
                    id);
        }
    }

    @Test
    void tenantSyncTakesTheReadyClustersAndWaitsForOne() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("sched" + System.nanoTime());
        cluster.setObClusterId(1L);
        // A RUNNING cluster is one the tenant sync takes.
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        TaskInstance task = submitted(runner.tick("TenantSyncSchedule"));
        assertTrue(task.getContext().getList(ContextKey.CLUSTER_IDS).contains(String.valueOf(cluster.getId())));
        // The sync task is allowed to end before the cluster statuses are changed below.
        TaskWait.waitForEnd(taskInstanceManager, task.getId());

        // with every cluster stopped for a moment there is nothing to sync
        Map<ObClusterStatus, List<Long>> statuses = new HashMap<>();
        // Cluster ids are grouped by their current status so that each group can be set back
        // afterwards.
        clusterDaoManager.allCluster().forEach(c -> statuses.computeIfAbsent(c.getStatus(), k -> new ArrayList<>())
                .add(c.getId()));
        try {
            clusterDaoManager.batchUpdateClusterStatus(clusterDaoManager.allClusterIds(), ObClusterStatus.STOPPED);
            // With no cluster ready, the job submits nothing and reports SKIPPED.
            assertEquals(ExecutionStatus.SKIPPED, runner.tick("TenantSyncSchedule").getStatus());
        } finally {
            // Restores every cluster to its recorded status, even when the check above fails.
            statuses.forEach((status, ids) -> clusterDaoManager.batchUpdateClusterStatus(ids, status));
        }
    }

    @Test
    void statsListEveryJobWithItsLastRun() {
        ScheduledJobRecord record = runner.tick("CheckVpcConnectJob");
        assertEquals(ExecutionStatus.SUCCESS, record.getStatus());
        List<String> ids = runner.getAllJobInfo().stream().map(ScheduledJobInfo::getJobId).toList();
        assertTrue(ids.containsAll(List.of("TenantSyncSchedule", "SyncAllClustersJob", "CheckClusterLicenseExpiredJob")));
        List<ScheduledJobStats> stats = runner.getAllJobStats();
        // Stats come in the same job order as the job info list.
        assertEquals(ids, stats.stream().map(ScheduledJobStats::getJobId).toList());
        ScheduledJobStats vpc = stats.stream().filter(s -> s.getJobId().equals("CheckVpcConnectJob")).findFirst()
                .orElseThrow();
        assertEquals(record.getExecutionTime(), vpc.getLastExecutionTime());
        assertEquals(ExecutionStatus.SUCCESS, vpc.getLastStatus());
        // The count is at least one, not exactly one, because it may include earlier runs of the
        // job.
        assertTrue(vpc.getTotalCount() >= 1);
        // A job id the runner does not know gives IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> runner.tick("NoSuchJob"));
    }

    /**
     * The exec info is the assertion message on failure; for "task 42" the substring after "task "
     * yields task id 42.
     */
    private TaskInstance submitted(ScheduledJobRecord record) {
        assertEquals(ExecutionStatus.SUCCESS, record.getStatus(), record.getExecInfo());
        assertNotNull(record.getExecInfo());
        return taskInstanceManager.getTaskInstance(Long.parseLong(record.getExecInfo().substring("task ".length())));
    }
}
