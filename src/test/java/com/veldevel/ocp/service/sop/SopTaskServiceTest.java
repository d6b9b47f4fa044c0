/*
 * Exercises the SOP task lifecycle against a full Spring context: listing types and their default
 * steps, creating, updating, starting and deleting tasks, running and retrying steps, and letting
 * the monitor worker settle a step backed by an engine task instance. Before each test a fresh
 * fixture logs in as admin, and afterwards the security context is cleared, so service calls
 * always run as an authenticated user. The create helper builds tasks of a single arbitration type
 * from its default steps. The step helper reads back one step of an execution by its one-based
 * index.
 */
package com.veldevel.ocp.service.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.exception.ConflictException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.service.sop.definition.SopTargetSummaryFactory;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepConfigVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.model.SopTargetSummaryVO;
import com.veldevel.ocp.service.sop.model.SopTaskDetailVO;
import com.veldevel.ocp.service.sop.model.SopTypeVO;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;
import com.veldevel.ocp.service.sop.param.ExecuteNextStepParam;
import com.veldevel.ocp.service.sop.param.UpdateExecutionStepParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class SopTaskServiceTest {

    /**
     * SOP type code that every task in these tests is created with;
     * typesAndTheirDefaultStepsAreListed pins its six default step keys in order.
     */
    private static final String ARBITRATION = "ARBITRATION_FOR_FAULTY_REPLICA";

    @Autowired
    private SopTaskService sopTaskService;
    @Autowired
    private SopStepService sopStepService;
    @Autowired
    private SopStepMonitorWorker sopStepMonitorWorker;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private I18nService i18nService;
    /**
     * Rebuilt before each test; supplies the admin login, arbitration target maps, server lookups
     * and status changes the tests rely on.
     */
    private SopFixture fixture;

    @BeforeEach
    void login() {
        fixture = new SopFixture(applicationContext);
        fixture.loginAdmin();
    }

    @AfterEach
    void logout() {
        // Drops the login the fixture installed, so authentication does not carry over to the next
        // test on the same thread.
        SecurityContextHolder.clearContext();
    }

    /**
     * Takes the first stepCount default steps in their listed order and keeps each default autoRun
     * flag, except step index 1, which takes the autoRun argument. With stepCount 5 the last
     * default step is left out, and the lifecycle test expects creation to reject that task.
     */
    private SopTaskDetailVO create(Map<String, Object> target, boolean autoRun, int stepCount, boolean startNow) {
        List<CreateSopTaskParam.SopStepParam> steps = sopTaskService.getSopTypeDefaultSteps(ARBITRATION).stream()
                .limit(stepCount)
                .map(step -> CreateSopTaskParam.SopStepParam.builder().stepKey(step.getStepKey())
                        .autoRun(step.getStepIndex() == 1 ? autoRun : step.getAutoRun()).build())
                .collect(Collectors.toList());
        // The nanosecond suffix gives each created task its own name, so the name filter in
        // listSopTasks matches only the task just made.
        return sopTaskService.createSopTask(CreateSopTaskParam.builder().name("sop" + System.nanoTime())
                .sopType(ARBITRATION).targetParam(target).steps(steps).startNow(startNow).build());
    }

    private SopStepExecutionVO step(Long executionId, int stepIndex) {
        // stepIndex is one-based, so index 1 reads list element 0. The execution is fetched again
        // on each call, so the result reflects status changes made since the last read.
        return sopStepService.getSopExecution(executionId).getSteps().get(stepIndex - 1);
    }

    @Test
    void typesAndTheirDefaultStepsAreListed() {
        assertTrue(sopTaskService.listSopTypes().stream().map(SopTypeVO::getCode).toList().contains(ARBITRATION));
        // The arbitration type must expose exactly these six step keys, in this order.
        assertEquals(List.of("CONFIRM_ARBITRATION_TARGET", "ADD_ARBITRATION_SERVICE", "DELETE_TENANT_REPLICA",
                "DELETE_OBSERVER", "ENABLE_TENANT_ARBITRATION", "VERIFY_TENANT_ARBITRATION"),
                sopTaskService.getSopTypeDefaultSteps(ARBITRATION).stream().map(SopStepConfigVO::getStepKey).toList());
        // Gathers every user-facing text the SOP feature produces: type names, constraints, hints,
        // step names, target summaries and status labels.
        List<String> texts = new ArrayList<>();
        for (SopTypeVO type : sopTaskService.listSopTypes()) {
            texts.add(type.getDisplayName());
            texts.add(type.getConstraints());
            texts.addAll(type.getTargetParamHint());
            sopTaskService.getSopTypeDefaultSteps(type.getCode()).forEach(step -> texts.add(step.getStepName()));
        }
        for (SopTypeDefinition type : applicationContext.getBeansOfType(SopTypeDefinition.class).values()) {
            // Summaries are built from an empty parameter map, so the display text and labels
            // shown for a target with no values are checked as well.
            SopTargetSummaryVO summary = applicationContext.getBean(SopTargetSummaryFactory.class)
                    .build(type.getTargetSummarySpec(), Map.of());
            texts.add(summary.getDisplayText());
            summary.getDetails().forEach(detail -> texts.add(detail.get("label")));
        }
        for (SopExecutionStatus status : SopExecutionStatus.values()) {
            texts.add(i18nService.i18n("sop.display.status." + status));
        }
        // A text that still starts with "sop." is a message key that came back untranslated.
        texts.forEach(text -> assertFalse(text.startsWith("sop."), text));
    }

    @Test
    void idsInMessagesShowAsPlainDigits() {
        // No cluster with this id exists, so creation fails before any step runs.
        OcpException e = assertThrows(OcpException.class, () -> create(
                Map.of("clusterId", 987654321L, "arbitrationServiceId", 1L), false, 6, false));
        // The id must appear as plain digits, 987654321, without grouping separators such as
        // 987,654,321.
        assertEquals("OB cluster 987654321 not found", e.getMessage());
        // Localizing the same error code and arguments again must reproduce the message exactly.
        assertEquals(e.getMessage(), i18nService.getLocalizedMessage(e.getErrorCode(), e.getArgs()));
    }

    @Test
    void tasksAreCreatedListedUpdatedStartedAndDeleted() {
        Map<String, Object> target = fixture.arbitrationTarget();
        // With only five of the six default steps, creation must be rejected.
        assertThrows(RuntimeException.class, () -> create(target, false, 5, false));

        SopTaskDetailVO task = create(target, false, 6, false);
        assertEquals("NOT_STARTED", task.getDisplayStatus());
        // The returned target param must carry tenantNames and faultyObserverIp as expected for
        // the fixture's arbitration target.
        assertEquals(List.of("t1"), task.getTargetParam().get("tenantNames"));
        assertEquals("10.0.0.3", task.getTargetParam().get("faultyObserverIp"));
        // Filtering by the unique name on a first page of ten returns only this task; the four
        // null filters leave the other criteria open.
        assertEquals(List.of(task.getId()), sopTaskService.listSopTasks(task.getName(), null, null, null, null,
                PageRequest.of(0, 10)).map(item -> item.getId()).getContent());

        // Resends the same name, target, step keys and autoRun flags, so comments is the only
        // change.
        CreateSopTaskParam update = CreateSopTaskParam.builder().name(task.getName()).targetParam(target)
                .steps(task.getSteps().stream().map(s -> CreateSopTaskParam.SopStepParam.builder()
                        .stepKey(s.getStepKey()).autoRun(s.getAutoRun()).build()).toList())
                .comments("checked").build();
        assertEquals("checked", sopTaskService.updateSopTask(task.getId(), update).getComments());

        SopExecutionDetailVO execution = sopTaskService.startSopTask(task.getId());
        // Step 1 was created with autoRun false, so starting the task leaves the execution waiting
        // for confirmation rather than running.
        assertEquals("WAITING_CONFIRM", execution.getStatus());
        assertEquals(execution.getId(), sopTaskService.getSopTask(task.getId()).getCurrentExecutionId());
        // A task whose execution is still active cannot be deleted.
        assertThrows(ConflictException.class, () -> sopTaskService.deleteSopTask(task.getId()));

        // A second task that is never started deletes cleanly, and reading it afterwards fails.
        SopTaskDetailVO other = create(fixture.arbitrationTarget(), false, 6, false);
        sopTaskService.deleteSopTask(other.getId());
        assertThrows(RuntimeException.class, () -> sopTaskService.getSopTask(other.getId()));
    }

    @Test
    void stepsRunAreRetriedAndTheirParamsUpdated() {
        Map<String, Object> target = fixture.arbitrationTarget();
        // Map values come back as some Number type, so the id is read through Number rather than
        // cast to Long.
        Long clusterId = ((Number) target.get("clusterId")).longValue();
        Long executionId = sopTaskService.startSopTask(create(target, false, 6, false).getId()).getId();

        // a second faulty server: the confirmation step fails and so does the execution
        Long healthy = fixture.server(clusterId, "z2").getId();
        fixture.setServerStatus(healthy, ObServerStatus.UNAVAILABLE);
        // confirmed(true) gets past the confirmation, step 1 runs, sees two unavailable servers
        // and throws.
        assertThrows(RuntimeException.class, () -> sopStepService.executeNextStep(executionId,
                ExecuteNextStepParam.builder().confirmed(true).build()));
        assertEquals("FAILED", step(executionId, 1).getStatus());
        assertEquals("FAILED", sopStepService.getSopExecution(executionId).getStatus());

        // Restores the server so that the retry of step 1 can pass.
        fixture.setServerStatus(healthy, ObServerStatus.RUNNING);
        // Retrying step 1 succeeds, records one retry and moves the execution on to step 2.
        SopExecutionDetailVO retried = sopStepService.retryFailedStep(executionId, 1);
        assertEquals("SUCCESSFUL", retried.getSteps().get(0).getStatus());
        assertEquals(1, retried.getSteps().get(0).getRetryCount());
        assertEquals(2, retried.getCurrentStepIndex());

        // Step 2 has not run yet, so its autoRun flag and step params can still be edited.
        SopStepExecutionVO updated = sopStepService.updateExecutionStep(executionId, 2,
                UpdateExecutionStepParam.builder().autoRun(false).stepParam(Map.of("note", "after check")).build());
        assertEquals(false, updated.getAutoRun());
        assertEquals("after check", updated.getStepParam().get("note"));
    }

    @Test
    void workerSettlesARunningStepFromItsTaskAndDispatchesTheNext() {
        // autoRun true on step 1 with startNow true makes step 1 run during creation, so it is
        // already SUCCESSFUL when create returns.
        SopTaskDetailVO task = create(fixture.arbitrationTarget(), true, 6, true);
        Long executionId = task.getCurrentExecutionId();
        assertEquals("SUCCESSFUL", step(executionId, 1).getStatus());

        // First worker pass: step 2 is dispatched and must have submitted exactly one engine task
        // instance.
        sopStepMonitorWorker.work();
        SopStepExecutionVO running = step(executionId, 2);
        assertEquals(1, running.getTaskInstanceIds().size());
        // Blocks until the engine finishes that instance; either outcome is accepted, and the
        // assertions below follow it.
        TaskState taskState = TaskWait.waitForEnd(taskInstanceManager, running.getTaskInstanceIds().get(0))
                .getStatus();

        // Second worker pass: step 2 is settled from the instance's final state.
        sopStepMonitorWorker.work();
        assertEquals(taskState == TaskState.SUCCESSFUL ? "SUCCESSFUL" : "FAILED", step(executionId, 2).getStatus());
        if (taskState == TaskState.SUCCESSFUL) {
            // After a successful step 2 the worker should already have moved step 3 past PENDING.
            assertNotEquals("PENDING", step(executionId, 3).getStatus());
        }
    }
}
