/*
 * Carries filter criteria for searching audit event metadata (event types, operation events,
 * resource types and an enable flag) and copies them unchanged into the DAO-level
 * AuditMetaQueryParam through toDaoQueryParam. Lombok generates the accessors, the constructors
 * and the builder.
 */
package com.veldevel.ocp.service.audit.model.param;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.audit.model.AuditMetaQueryParam;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SearchAuditEventMetaParam {

    private List<EventType> eventTypeList;

    private List<String> operationEventList;

    private List<ResourceType> resourceTypeList;

    private Boolean enable;

    /**
     * Null fields pass through as null, since this method applies no defaults or checks.
     */
    public AuditMetaQueryParam toDaoQueryParam() {
        return AuditMetaQueryParam.builder()
                .eventTypeList(eventTypeList)
                .operationEventList(operationEventList)
                .resourceTypeList(resourceTypeList)
                .enable(enable)
                .build();
    }

}
