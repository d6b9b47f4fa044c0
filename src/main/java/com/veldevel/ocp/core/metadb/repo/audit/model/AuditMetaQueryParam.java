package com.veldevel.ocp.core.metadb.repo.audit.model;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Filters of the audit event meta search; a null filter is not applied.
 */
@Data
@Builder
public class AuditMetaQueryParam {
    private List<EventType> eventTypeList;
    private List<String> operationEventList;
    private List<ResourceType> resourceTypeList;
    private Boolean enable;
}
