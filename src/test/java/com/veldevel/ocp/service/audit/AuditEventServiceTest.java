/*
 * Checks AuditEventService over the metadb: creating events singly and in batches, searching by
 * operator, event type, time range and resource name, and listing operators and modules. It also
 * checks that the task engine closes the audit events tied to tasks, as SUCCESS with an end time
 * or as FAILED with a reason naming the task. Enabled event metas are expected in a cache looked
 * up by method signature, and disabled ones are not. Random operator ids and UUID signatures keep
 * each run's records apart in the shared database.
 */
package com.veldevel.ocp.service.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventMetaEntity;
import com.veldevel.ocp.core.metadb.repo.audit.repository.AuditEventMetaRepository;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam.AuditResourceParam;
import com.veldevel.ocp.service.audit.model.param.SearchAuditEventParam;
import com.veldevel.ocp.service.task.business.StartNode;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class AuditEventServiceTest {

    @Autowired
    private AuditEventService auditEventService;
    @Autowired
    private AuditEventMetaRepository auditEventMetaRepository;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private PropertyService propertyService;

    /**
     * Builds a NEW SOP_TASK event for the operator, named "user" plus the id, with one resource
     * named "sop-" plus the event name, for example "sop-createSopTask".
     */
    private static CreateAuditEventParam event(long operatorId, String name) {
        return CreateAuditEventParam.builder().operationEvent(name).eventType(EventType.SOP_TASK)
                .resourceType(ResourceType.SOP_TASK).operatorId(operatorId).operatorName("user" + operatorId)
                .executionType(ExecutionType.NEW).startTime(OffsetDateTime.now())
                .resources(List.of(AuditResourceParam.builder().resourceId(1L).resourceName("sop-" + name).build()))
                .build();
    }

    /**
     * Builds a SOP_TASK meta named startSopTask for the given method signature, enabled or
     * disabled.
     */
    private static AuditEventMetaEntity meta(String signature, boolean enable) {
        AuditEventMetaEntity meta = new AuditEventMetaEntity();
        meta.setEventType(EventType.SOP_TASK);
        meta.setResourceType(ResourceType.SOP_TASK);
        meta.setMethodSignature(signature);
        meta.setEventName("startSopTask");
        meta.setEnable(enable);
        return meta;
    }

    @Test
    void eventsAreFoundByTimeRangeOperatorAndModule() {
        // The search below filters on this random id, so events from other tests stay out of the
        // results.
        long operatorId = ThreadLocalRandom.current().nextLong(1_000_000, Long.MAX_VALUE);
        // One second back, so the events created next fall after the search's start time.
        OffsetDateTime before = OffsetDateTime.now().minusSeconds(1);
        // One event goes through the single create and one through the batch create, so the search
        // covers both paths.
        auditEventService.createAuditEvent(event(operatorId, "createSopTask"));
        auditEventService.batchCreateAuditEvents(List.of(event(operatorId, "startSopTask")));
        // An enabled meta named startSopTask, which the module list below is expected to include.
        auditEventMetaRepository.save(meta("audit.test." + UUID.randomUUID(), true));

        SearchAuditEventParam search = SearchAuditEventParam.builder().operatorIdList(List.of(operatorId))
                .eventTypeList(List.of(EventType.SOP_TASK)).startTime(before)
                .endTime(OffsetDateTime.now().plusSeconds(1)).build();
        List<AuditEventHistory> found = auditEventService.listAuditEventHistories(search, PageRequest.of(0, 10))
                .getContent();
        // Newest first: startSopTask was created after createSopTask.
        assertEquals(List.of("startSopTask", "createSopTask"),
                found.stream().map(AuditEventHistory::getOperationEvent).toList());
        assertEquals("sop-createSopTask", found.get(1).getResources().get(0).getResourceName());
        // "sop-start" is only the beginning of "sop-startSopTask", so the test expects the name
        // filter to match on part of the name.
        search.setResourceName("sop-start");
        assertEquals(1, auditEventService.listAuditEventHistories(search, PageRequest.of(0, 10)).getTotalElements());
        search.setResourceName(null);
        // With the end time equal to the start time, no event falls inside the range.
        search.setEndTime(before);
        assertEquals(0, auditEventService.listAuditEventHistories(search, PageRequest.of(0, 10)).getTotalElements());

        assertTrue(auditEventService.listAuditEventOperators().stream()
                .anyMatch(o -> o.getOperatorId() == operatorId && o.getOperatorName().equals("user" + operatorId)));
        assertTrue(auditEventService.listAuditEventModules().stream()
                .anyMatch(m -> m.getEventType().equals("SOP_TASK")
                        && m.getEventItemList().stream().anyMatch(i -> i.getEventName().equals("startSopTask"))));
    }

    @Test
    void engineEndsTheLastEventOfItsTask() {
        // as callers do: the tasks and their events in one transaction, so the tasks run after both are stored
        List<Long> ids = transactionTemplate.execute(status -> {
            // One task succeeds and the other's only subtask fails, so both endings are covered.
            List<Long> taskIds = List.of(
                    taskInstanceManager.submitManualTask(new TemplateBuilder().name("audited")
                            .andThen(new StartNode()).build(), new Context()).getId(),
                    taskInstanceManager.submitManualTask(new TemplateBuilder().name("audited")
                            .andThen(new FailingSubtask()).build(), new Context()).getId());
            // The two events pair with the two task ids by position.
            auditEventService.saveAsyncAuditEvents(List.of(event(7L, "startSopTask"), event(7L, "startSopTask")),
                    taskIds);
            return taskIds;
        });
        long ok = ids.get(0);
        long failed = ids.get(1);
        // Both tasks must end before their events are read, since the events are expected to
        // change when each task ends.
        TaskWait.waitForEnd(taskInstanceManager, ok);
        TaskWait.waitForEnd(taskInstanceManager, failed);

        AuditEventHistory success = auditEventService.findAuditEventByTaskIdAndStatus(ok, EventStatus.SUCCESS)
                .orElseThrow();
        assertTrue(success.getEndTime() != null);
        AuditEventHistory failure = auditEventService.findAuditEventByTaskIdAndStatus(failed, EventStatus.FAILED)
                .orElseThrow();
        // The reason names the task instead of carrying its error, pointing readers to the task's
        // log.
        assertEquals("please see the log of task id '" + failed + "'", failure.getFailedReason());
    }

    @Test
    void metasAreRefreshedIntoTheCache() {
        String enabled = "audit.test." + UUID.randomUUID();
        String disabled = "audit.test." + UUID.randomUUID();
        // Both metas share the event name; only the enable flag differs.
        auditEventMetaRepository.save(meta(enabled, true));
        auditEventMetaRepository.save(meta(disabled, false));

        // Auditing is on only for the refresh, and the finally block turns it off again even if
        // the refresh throws.
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.audit.enabled", "true");
        try {
            auditEventService.refreshMethodToAuditEventMetaMap();
        } finally {
            propertyService.innerUpdateAndRefreshRunningProperty("ocp.audit.enabled", "false");
        }

        // These lookups run after auditing is off again, so they rely on the cache filled during
        // the refresh.
        assertEquals(EventType.SOP_TASK,
                auditEventService.findAuditEventMetaByMethodSignatureIfEnable(enabled).orElseThrow().getEventType());
        assertTrue(auditEventService.findAuditEventMetaByMethodSignatureIfEnable(disabled).isEmpty());
    }
}
