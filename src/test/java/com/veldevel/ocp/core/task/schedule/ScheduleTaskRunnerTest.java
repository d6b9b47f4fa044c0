/*
 * Tests ScheduleTaskRunner against schedule definitions that ScheduleTaskService creates in the
 * metadb. The schedule template must exist and an admin must be logged in while schedules are
 * created or triggered; the login is cleared before runner.tick, which starts the definitions that
 * are due. The first test checks that an enabled every-second schedule is started by tick while a
 * disabled one is not, and that last and next run times move on. The second test checks the
 * clusters a tenant-sync schedule puts into its task. Every definition created here is logically
 * deleted in finally.
 */
package com.veldevel.ocp.core.task.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.task.TaskTemplateRepository;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskDefinitionManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.schedule.ScheduleTaskFixture;
import com.veldevel.ocp.service.task.business.ObClusterFixture;
import com.veldevel.ocp.service.schedule.ScheduleTaskService;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class ScheduleTaskRunnerTest {

    @Autowired
    private ScheduleTaskRunner runner;
    @Autowired
    private ScheduleTaskService scheduleTaskService;
    @Autowired
    private TaskDefinitionManager taskDefinitionManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TaskTemplateRepository taskTemplateRepository;
    @Autowired
    private TaskInstanceOverviewRepository taskInstanceOverviewRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObClusterFixture obClusterFixture;

    @Test
    void aDueEnabledScheduleRunsAndMovesOn() throws InterruptedException {
        // The template has to be in place before schedules that use it are created.
        ScheduleTaskFixture.ensureTemplate(taskTemplateRepository);
        Long clusterId = ScheduleTaskFixture.clusterWithTenant(clusterDaoManager, tenantDaoManager);
        ScheduleTaskFixture.loginAdmin();
        Long enabled;
        Long disabled;
        try {
            // The six-field cron "* * * * * *" fires every second, so the schedule is due at any
            // tick after a second has passed.
            ScheduleTaskParam system = ScheduleTaskFixture.param("run" + System.nanoTime(), clusterId,
                    ScheduleType.CRONTAB_SCHEDULE, "* * * * * *", TaskDefinitionStatus.NORMAL);
            system.setTemplateCode("CleanExpiredHealthCheckRecordSchedule");
            enabled = Long.valueOf(scheduleTaskService.createScheduleTask(system).getId());
            // Before any tick, a manual trigger of the enabled schedule has to run and succeed.
            assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager,
                    scheduleTaskService.triggerScheduleTask(enabled).getId()).getStatus());
            disabled = Long.valueOf(scheduleTaskService.createScheduleTask(ScheduleTaskFixture.param(
                    "off" + System.nanoTime(), clusterId, ScheduleType.CRONTAB_SCHEDULE, "* * * * * *",
                    TaskDefinitionStatus.DISABLED)).getId());
        } finally {
            // The login is cleared before the tick, so the tick runs with no user in the context.
            SecurityContextHolder.clearContext();
        }
        try {
            // The 1.1 s sleep lets at least one firing of the every-second cron fall due before
            // the tick.
            Thread.sleep(1100);
            List<TaskInstance> started = runner.tick();
            // tick returns task instances, so each one is mapped back to its definition through
            // the overview repository.
            List<Long> definitionIds = started.stream()
                    .map(t -> taskInstanceOverviewRepository.findById(t.getId()).orElseThrow().getTaskDefinitionId())
                    .toList();
            assertTrue(definitionIds.contains(enabled));
            assertFalse(definitionIds.contains(disabled));
            TaskInstance task = started.get(definitionIds.indexOf(enabled));
            assertEquals(TaskType.SCHEDULE_TASK, task.getType());
            assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, task.getId()).getStatus());

            TaskDefinition definition = taskDefinitionManager.nullSafeGetTask(enabled);
            assertNotNull(definition.getLastRunTime());
            // The next run time has been moved forward by the run; the check allows one second of
            // slack.
            assertTrue(definition.getNextRunTime().after(new Date(System.currentTimeMillis() - 1000)));
            // A disabled definition gets no next run time.
            assertNull(taskDefinitionManager.nullSafeGetTask(disabled).getNextRunTime());
        } finally {
            // Both definitions are removed even when an assertion above fails.
            taskDefinitionManager.logicDeleteTask(enabled);
            taskDefinitionManager.logicDeleteTask(disabled);
        }
    }

    @Test
    void aUserTaskOfTheTenantSyncSyncsTheClustersItsScheduleGives() {
        ObClusterEntity cluster = obClusterFixture.saveClusterWithServer().getCluster();
        obClusterFixture.saveTenant(cluster, "tenant1");
        ScheduleTaskFixture.loginAdmin();
        Long id = null;
        try {
            ScheduleTaskParam param = ScheduleTaskFixture.param("sync" + System.nanoTime(), cluster.getId(),
                    ScheduleType.CRONTAB_SCHEDULE, "0 0 0 1 1 ?", TaskDefinitionStatus.NORMAL);
            param.setTemplateCode("TenantSyncSchedule");
            id = Long.valueOf(scheduleTaskService.createScheduleTask(param).getId());
            TaskInstance task = TaskWait.waitForEnd(taskInstanceManager,
                    scheduleTaskService.triggerScheduleTask(id).getId());
            // The cluster ids in the task context are strings, so the id is compared as a string.
            assertTrue(task.getContext().getList(ContextKey.CLUSTER_IDS).contains(String.valueOf(cluster.getId())));
            assertNotNull(tenantDaoManager.nullSafeGetTenant(cluster.getId(), "sys"));
        } finally {
            SecurityContextHolder.clearContext();
            // id stays null when creation throws, so there is then nothing to delete.
            if (id != null) {
                taskDefinitionManager.logicDeleteTask(id);
            }
        }
    }
}
