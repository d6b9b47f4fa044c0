/*
 * Tests TaskService's read views over engine tasks: state infos by id, filtered paging of basic
 * instances, and per-definition execution statistics. runStartTask submits a one-node manual
 * template, waits for the engine to finish it and returns its id, so the first two tests have a
 * finished task to query. The statistics test instead writes overview rows straight to the
 * repository, which fixes the states it counts.
 */
package com.veldevel.ocp.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.model.TaskInstanceStateInfo;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

@SpringBootTest
class TaskServiceTest {

    @Autowired
    private TaskService taskService;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TaskInstanceOverviewRepository taskInstanceOverviewRepository;

    private long runStartTask() {
        long id = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("start").andThen(new StartNode()).build(), new Context()).getId();
        // Waiting here means every later query sees the task's final state rather than one in
        // progress.
        TaskWait.waitForEnd(taskInstanceManager, id);
        return id;
    }

    @Test
    void stateInfosReportTheStateOfTasksRunByTheEngine() {
        long id = runStartTask();

        // -1 matches no task. The result is keyed by task id, so the unknown id is left out and
        // the map keeps a single entry.
        TaskInstanceStateInfo info = taskService.listTaskInstanceStateInfos(List.of(id, -1L)).get(id);
        assertEquals(TaskState.SUCCESSFUL, info.getState());
        assertEquals(TaskOperation.EXECUTE, info.getOperation());
        assertEquals(1, taskService.listTaskInstanceStateInfos(List.of(id, -1L)).size());
    }

    @Test
    void listingFiltersByStateAndStartTime() {
        long id = runStartTask();
        OffsetDateTime now = OffsetDateTime.now();
        // Asks for successful manual tasks that started between one hour ago and now, a window
        // that includes the task just run.
        TaskInstanceQueryParam param = TaskInstanceQueryParam.builder().statusList(List.of("SUCCESSFUL"))
                .type(TaskType.MANUAL).startTime(now.minusHours(1)).endTime(now).build();

        // Other tasks can match the same filter, so the test looks for its own id in a large page
        // sorted newest first.
        List<BasicTaskInstance> tasks = taskService.listBasicTaskInstances(param,
                PageRequest.of(0, 1000, Sort.by(Sort.Order.desc("startTime")))).getContent();
        BasicTaskInstance task = tasks.stream().filter(t -> t.getId() == id).findFirst().orElseThrow();
        assertEquals("start", task.getName());
        // The template holds only the StartNode, so exactly one subtask is expected.
        assertEquals(1, task.getSubtasks().size());

        // The same param object is changed to FAILED, and the successful task must then drop out
        // of the results.
        param.setStatusList(List.of("FAILED"));
        assertEquals(0, taskService.listBasicTaskInstances(param, PageRequest.of(0, 1000)).getContent()
                .stream().filter(t -> t.getId() == id).count());
    }

    @Test
    void executionStatisticsCountTasksByScheduleAndState() {
        // A random definition id from 1 up to Long.MAX_VALUE makes it unlikely that rows from
        // other runs share it.
        long definitionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
        // Two successful rows and one failed row must be counted as 2 and 1 under this single
        // definition id.
        for (TaskState state : List.of(TaskState.SUCCESSFUL, TaskState.SUCCESSFUL, TaskState.FAILED)) {
            TaskInstanceOverview task = new TaskInstanceOverview();
            task.setType(TaskType.SCHEDULE_TASK);
            task.setState(state);
            task.setOperation(TaskOperation.EXECUTE);
            task.setTaskDefinitionId(definitionId);
            taskInstanceOverviewRepository.save(task);
        }

        Map<Long, Map<TaskState, Long>> statistics = taskService.listExecutionStatisticsBatch(List.of(definitionId));
        assertEquals(Map.of(definitionId, Map.of(TaskState.SUCCESSFUL, 2L, TaskState.FAILED, 1L)), statistics);
    }
}
