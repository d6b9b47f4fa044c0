/*
 * Checks AuditEventParamFactory for an event meta marked absentResourceId. The last flag of
 * buildCreateParams chooses between one param per resource name and a single param, and the API
 * parameters are stored as JSON event info. The test then stores a failed event for a task and
 * expects buildCreateParamForRetryTask to turn it into a RETRY event on the same resource, still
 * UNFINISHED.
 */
package com.veldevel.ocp.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class AuditEventParamFactoryTest {

    @Autowired
    private AuditEventParamFactory auditEventParamFactory;
    @Autowired
    private AuditEventService auditEventService;

    @Test
    void paramsAreBuiltPerResourceAndAFailedTaskEventIsRetried() {
        AuditEventMeta meta = AuditEventMeta.builder().eventType(EventType.SOP_TASK)
                .resourceType(ResourceType.SOP_TASK).eventName("deleteSopTask").absentResourceId(true)
                .methodSignature("SopController.deleteSopTask").build();
        Map<String, Object> apiParams = new HashMap<>(Map.of("force", true));
        // With true, "a" and "b" each get their own param, in that order.
        List<CreateAuditEventParam> params = auditEventParamFactory.buildCreateParams(List.of("a", "b"), meta,
                apiParams, true);
        assertEquals(List.of("a", "b"), params.stream().map(p -> p.getResources().get(0).getResourceName()).toList());
        assertEquals("{\"force\":true}", params.get(0).getEventInfo());
        // With false, the same two names yield a single param.
        assertEquals(1, auditEventParamFactory.buildCreateParams(List.of("a", "b"), meta, apiParams, false).size());

        // A random id of at least one million keeps this event apart from events of other tasks.
        long taskId = ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE);
        CreateAuditEventParam failed = params.get(0);
        failed.setOperatorId(5L);
        failed.setOperatorName("ops");
        failed.setTaskId(taskId);
        failed.setStatus(EventStatus.FAILED);
        // The stored event is what the retry lookup finds by task id.
        auditEventService.createAuditEvent(failed);
        CreateAuditEventParam retry = auditEventParamFactory.buildCreateParamForRetryTask(taskId).orElseThrow();
        assertEquals(ExecutionType.RETRY, retry.getExecutionType());
        assertEquals(EventStatus.UNFINISHED, retry.getStatus());
        // The retry keeps the resource of the first param, "a".
        assertEquals("a", retry.getResources().get(0).getResourceName());
    }
}
