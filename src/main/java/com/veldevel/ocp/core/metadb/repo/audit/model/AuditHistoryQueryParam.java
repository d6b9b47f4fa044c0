/*
 * Carries the filters that AuditEventRepository.findAllByQueryParam turns into predicates; empty
 * lists count as absent, while an empty resourceName or eventInfo still applies as a match-all
 * substring.
 */
package com.veldevel.ocp.core.metadb.repo.audit.model;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Filters of the audit event search; a null filter is not applied.
 */
@Data
@Builder
public class AuditHistoryQueryParam {
    private List<EventType> eventTypeList;
    private List<String> operationEventList;
    private String resourceName;
    private List<Long> operatorIdList;
    private String eventInfo;
    private EventStatus status;
    /**
     * Both times bound the event's start time, inclusive.
     */
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
