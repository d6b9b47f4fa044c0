/*
 * Runs one schedule task through its whole lifecycle against ScheduleTaskService. It creates a
 * tenant schedule with a daily crontab rule, rejects a duplicate and a malformed rule, updates the
 * rule, disables and re-enables the schedule, then triggers it and waits for the run. It checks
 * the recorded instance and the task's counters, computes upcoming run times, lists templates, and
 * finally deletes the schedule. Before each test the admin is logged in, the template row is
 * ensured and the template is registered for TENANT. After each test the security context is
 * cleared, so the login does not carry over to later tests on the thread.
 */
package com.veldevel.ocp.service.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.task.TaskTemplateRepository;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.ScheduleType;
import com.veldevel.ocp.core.task.engine.constants.TaskDefinitionStatus;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.ScheduleTask;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskInstance;
import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.task.model.WrappedTaskInstance;

import java.time.OffsetDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class ScheduleTaskServiceTest {

    @Autowired
    private ScheduleTaskService scheduleTaskService;
    @Autowired
    private ScheduleResourceTemplateRegistry registry;
    @Autowired
    private TaskTemplateRepository taskTemplateRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /**
     * First page of up to 20 entries, shared by all list calls.
     */
    private final Pageable page = PageRequest.of(0, 20);

    @BeforeEach
    void setUp() {
        ScheduleTaskFixture.loginAdmin();
        ScheduleTaskFixture.ensureTemplate(taskTemplateRepository);
        registry.register(ScheduleResourceType.TENANT, TestScheduleTemplate.NAME);
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void scheduleTaskLifecycle() {
        Long clusterId = ScheduleTaskFixture.clusterWithTenant(clusterDaoManager, tenantDaoManager);
        String name = "st" + System.nanoTime();
        // Five fields, minute 0 hour 3: once a day at 03:00.
        ScheduleTaskParam param = ScheduleTaskFixture.param(name, clusterId, ScheduleType.CRONTAB_SCHEDULE,
                "0 3 * * *", TaskDefinitionStatus.NORMAL);

        ScheduleTask created = scheduleTaskService.createScheduleTask(param);
        Long id = Long.valueOf(created.getId());
        assertEquals(TaskDefinitionStatus.NORMAL, created.getStatus());
        assertEquals(ScheduleResourceType.TENANT, created.getScheduleResourceType());
        // The next run falls at hour 3 and lies in the future.
        assertEquals(3, created.getNextExecuteTime().getHour());
        assertTrue(created.getNextExecuteTime().isAfter(OffsetDateTime.now()));
        // Execution counts are returned as strings; a new schedule starts at "0".
        assertEquals("0", created.getTotalExecuteCount());
        // Creating the same param again fails because the name is already taken.
        assertThrows(OcpException.class, () -> scheduleTaskService.createScheduleTask(param));
        // Four fields is not a valid crontab rule, so creation fails.
        ScheduleTaskParam badCron = ScheduleTaskFixture.param("st" + System.nanoTime(), clusterId,
                ScheduleType.CRONTAB_SCHEDULE, "0 3 * *", TaskDefinitionStatus.NORMAL);
        assertThrows(OcpException.class, () -> scheduleTaskService.createScheduleTask(badCron));

        // A six-field rule with seconds: second 0, minute 30, hour 4. The update accepts it, and
        // later reads show minute 30 and hour 4.
        param.setScheduleRule("0 30 4 * * *");
        param.setComments("at half past four");
        ScheduleTask updated = scheduleTaskService.updateScheduleTask(id, param);
        assertEquals("at half past four", updated.getComments());
        assertEquals(30, updated.getNextExecuteTime().getMinute());

        ScheduleTask disabled = scheduleTaskService.enableOrDisableTask(id, TaskDefinitionStatus.DISABLED);
        assertEquals(TaskDefinitionStatus.DISABLED, disabled.getStatus());
        // A disabled schedule has no next execution time.
        assertNull(disabled.getNextExecuteTime());
        assertEquals(TaskDefinitionStatus.NORMAL,
                scheduleTaskService.enableOrDisableTask(id, TaskDefinitionStatus.NORMAL).getStatus());

        // Starts a run right away, outside the schedule. The logged-in admin is recorded as its
        // creator.
        WrappedTaskInstance triggered = scheduleTaskService.triggerScheduleTask(id);
        assertEquals(TaskType.SCHEDULE_TASK, triggered.getType());
        assertEquals("schedule_admin", triggered.getCreator());
        TaskInstance ended = TaskWait.waitForEnd(taskInstanceManager, triggered.getId());
        assertEquals(TaskState.SUCCESSFUL, ended.getStatus());
        // The run leaves schedule_test_ran=true in its context.
        assertEquals("true", ended.getContext().get("schedule_test_ran"));
        // The resource type is put into the task context as the string "TENANT".
        assertEquals("TENANT", ended.getContext().get(ContextKey.SCHEDULE_RESOURCE_TYPE));

        // EXACT matching on the unique name finds only this schedule's instances; the triggered
        // run is the only one.
        List<ScheduleTaskInstance> instances = scheduleTaskService
                .listScheduleTaskInstances(name, "EXACT", null, null, page).getContent();
        assertEquals(1, instances.size());
        ScheduleTaskInstance instance = instances.get(0);
        assertEquals(triggered.getId(), instance.getId());
        assertEquals(id, instance.getTaskDefinition().getId());
        assertEquals(TestScheduleTemplate.NAME, instance.getTemplateCode());
        // Both locale entries of the template name are "Test schedule", so this holds whichever
        // locale is used.
        assertEquals("Test schedule", instance.getTemplateName());
        assertEquals(ScheduleResourceType.TENANT, instance.getScheduleResourceType());
        assertNotNull(instance.getExpectedScheduleTime());

        ScheduleTask listed = scheduleTaskService.listScheduleTasks(name, "EXACT", null, null, page).getContent()
                .get(0);
        // After one successful run, the total count and the SUCCESSFUL statistic are both "1".
        assertEquals("1", listed.getTotalExecuteCount());
        assertEquals("1", listed.getExecutionStatistics().get(TaskState.SUCCESSFUL));
        assertNotNull(listed.getLastRunTime());
        // The listed next run follows the updated rule, so it falls at hour 4.
        assertEquals(4, listed.getNextExecuteTime().getHour());

        // With no start or end time, three upcoming runs of the daily 03:00 rule are computed. The
        // first and third are two days apart, compared as instants so the offsets do not matter.
        List<OffsetDateTime> times = scheduleTaskService.calculateNextExecutionTimes(
                ScheduleType.SIMPLE_CRONTAB_SCHEDULE, "0 3 * * *", null, null, 3);
        assertEquals(3, times.size());
        assertEquals(times.get(0).plusDays(2).toInstant(), times.get(2).toInstant());

        List<TaskTemplate> templates = scheduleTaskService.listResourceTemplates("TENANT", page).getContent();
        assertTrue(templates.stream().anyMatch(t -> t.getCode().equals(TestScheduleTemplate.NAME)));

        // Deleting only marks the schedule DELETED. It can still be read by id, is left out of the
        // task list, and its one instance stays listed.
        scheduleTaskService.deleteScheduleTask(id);
        assertEquals(TaskDefinitionStatus.DELETED, scheduleTaskService.getScheduleTask(id).getStatus());
        assertTrue(scheduleTaskService.listScheduleTasks(name, "EXACT", null, null, page).isEmpty());
        assertEquals(1, scheduleTaskService.listScheduleTaskInstances(name, "EXACT", null, null, page)
                .getTotalElements());
    }
}
