/*
 * Checks that the stall monitor raises an alarm when an auto-run step is ready but nothing has
 * started it. The test creates an arbitration task whose first step is manual, starts it, switches
 * that step to auto-run without calling any worker, then runs the monitor with a check time one
 * hour ahead. It passes when some alarm of the monitor's type carries this execution's id in its
 * labels.
 */
package com.veldevel.ocp.service.sop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmRepository;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;
import com.veldevel.ocp.service.sop.param.UpdateExecutionStepParam;

import java.time.OffsetDateTime;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class SopWorkerStallMonitorTest {

    @Autowired
    private SopTaskService sopTaskService;
    @Autowired
    private SopStepService sopStepService;
    @Autowired
    private SopWorkerStallMonitor sopWorkerStallMonitor;
    @Autowired
    private OcpAlarmRepository ocpAlarmRepository;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Reads one key from an alarm's JSON labels as text. Labels that fail to parse give null, and
     * a missing key gives the text "null"; neither can equal an execution id.
     */
    private static String label(String labels, String key) {
        try {
            return String.valueOf(new ObjectMapper().readValue(labels, java.util.Map.class).get(key));
        } catch (Exception e) {
            return null;
        }
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aReadyAutoRunStepLeftPendingRaisesTheStallAlarm() {
        SopFixture fixture = new SopFixture(applicationContext);
        fixture.loginAdmin();
        String type = "ARBITRATION_FOR_FAULTY_REPLICA";
        // Step 1 is forced to manual so that starting the task leaves it waiting instead of
        // running it.
        Long taskId = sopTaskService.createSopTask(CreateSopTaskParam.builder().name("stall" + System.nanoTime())
                .sopType(type).targetParam(fixture.arbitrationTarget())
                .steps(sopTaskService.getSopTypeDefaultSteps(type).stream()
                        .map(step -> CreateSopTaskParam.SopStepParam.builder().stepKey(step.getStepKey())
                                .autoRun(step.getStepIndex() == 1 ? false : step.getAutoRun()).build())
                        .collect(Collectors.toList()))
                .build()).getId();
        Long executionId = sopTaskService.startSopTask(taskId).getId();
        // the first step becomes auto-run, but no worker starts it
        sopStepService.updateExecutionStep(executionId, 1, UpdateExecutionStepParam.builder().autoRun(true).build());

        // The check runs as if an hour had passed, so a step made ready just now is judged against
        // that later time.
        sopWorkerStallMonitor.check(OffsetDateTime.now().plusHours(1));

        assertTrue(ocpAlarmRepository.findAll().stream()
                .anyMatch(alarm -> SopWorkerStallMonitor.ALARM_TYPE.equals(alarm.getAlarmType())
                        && String.valueOf(executionId).equals(label(alarm.getLabels(), "sop_execution_id"))));
    }
}
