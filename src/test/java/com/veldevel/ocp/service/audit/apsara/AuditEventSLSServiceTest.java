package com.veldevel.ocp.service.audit.apsara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.service.audit.AuditEventService;
import com.veldevel.ocp.service.audit.apsara.LogServiceStandIn.ReceivedLog;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam.AuditResourceParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The endpoint is set to localhost so that the client's host name, the project name followed by
 * the endpoint, is the one LoopbackHostNames maps to the loopback address.
 */
@SpringBootTest(properties = {"apsara.audit.enabled=true", "ocp.event.audit.apsara.sls.endpoint=localhost",
        "ocp.iam.auth.apsara.aas.user-site-domain=user.example", "spring.datasource.hikari.maximum-pool-size=3"})
class AuditEventSLSServiceTest {

    @Autowired
    private AuditEventService auditEventService;
    @Autowired
    private AuditEventSLSProperties slsProperties;

    @Test
    void finishedTaskEventIsShippedToTheLogService() throws Exception {
        // A random id of at least one million makes it unlikely that this task matches an event
        // left in the shared database by other tests or runs.
        long taskId = ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE);
        // The event is created as UNFINISHED, and the task id set here is what links it to the
        // task reported as finished below.
        auditEventService.createAuditEvent(CreateAuditEventParam.builder().operationEvent("startSopTask")
                .eventType(EventType.SOP_TASK).resourceType(ResourceType.SOP_TASK).operatorId(3L)
                .operatorName("admin").executionType(ExecutionType.NEW).startTime(OffsetDateTime.now())
                .methodSignature("com.veldevel.ocp.server.SopController.startSopTask")
                .requestUrl("http://ops.example/api/v2/sop-tasks/1/start").taskId(taskId)
                .status(EventStatus.UNFINISHED)
                .resources(List.of(AuditResourceParam.builder().resourceId(1L).resourceName("sop-1").build()))
                .build());
        TaskInstanceOverview task = new TaskInstanceOverview();
        task.setId(taskId);
        task.setState(TaskState.SUCCESSFUL);
        task.setOperation(TaskOperation.EXECUTE);

        try (LogServiceStandIn logService = new LogServiceStandIn()) {
            auditEventService.updateLastAuditEventByTask(task);
            // Polls at most 100 times, 100 ms apart, so about ten seconds in all, and stops as
            // soon as a log arrives; if none arrives, get(0) below fails the test.
            for (int i = 0; i < 100 && logService.getLogs().isEmpty(); i++) {
                Thread.sleep(100);
            }
            ReceivedLog log = logService.getLogs().get(0);
            assertEquals(slsProperties.getSlsProjectName(), log.getProject());
            assertEquals(slsProperties.getSlsLogstoreName(), log.getLogstore());
            assertEquals(slsProperties.getOpsSiteSlsTopic(), log.getTopic());
            // The event was created UNFINISHED, and the task's SUCCESSFUL state must reach the log
            // as SUCCESS.
            assertEquals("SUCCESS", log.getContents().get("status"));
            assertEquals("startSopTask", log.getContents().get("method"));
            assertEquals("admin", log.getContents().get("operatorName"));
        }
    }
}
