/*
 * Converts audit records in both directions between the metadata-store entities and the service
 * models. Event, event-meta and operator entities become response objects, and a create-event
 * request becomes a new event entity ready to be saved. Every converter except the event-item one
 * returns null for null input. Each converter copies fields one by one, and resource lists are
 * rebuilt element by element rather than shared.
 */
package com.veldevel.ocp.service.audit.helper;

import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventEntity;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventMetaEntity;
import com.veldevel.ocp.core.metadb.repo.audit.entity.AuditEventResourceEntity;
import com.veldevel.ocp.core.metadb.repo.audit.model.EventOperator;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.AuditEventModule;
import com.veldevel.ocp.service.audit.model.AuditEventOperator;
import com.veldevel.ocp.service.audit.model.AuditEventResource;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class AuditConvertHelper {

    /**
     * The entity's eventName becomes operationEvent here, mirroring convertToEntity. Because the
     * builder never sets resources, the history keeps a null resource list when the entity has a
     * null or empty one, not an empty list.
     */
    public static AuditEventHistory convertToDto(AuditEventEntity entity) {
        if (entity == null) {
            return null;
        }
        AuditEventHistory history = AuditEventHistory.builder().id(entity.getId())
                .eventType(entity.getEventType()).methodSignature(entity.getMethodSignature())
                .operationEvent(entity.getEventName())
                .operatorId(entity.getOperatorId()).operatorName(entity.getOperatorName())
                .eventInfo(entity.getEventInfo()).status(entity.getStatus())
                .failedReason(entity.getFailedReason()).executionType(entity.getExecutionType())
                .requestUrl(entity.getRequestUrl()).startTime(entity.getStartTime())
                .endTime(entity.getEndTime()).clientIp(entity.getClientIp())
                .serverIp(entity.getServerIp()).taskId(entity.getTaskId())
                .resourceType(entity.getResourceType()).build();
        if (CollectionUtils.isNotEmpty(entity.getResources())) {
            // Each stored resource becomes a new service object that keeps its database id, so
            // callers can refer to the stored resource row.
            List<AuditEventResource> resources = entity.getResources().stream().map(res -> {
                AuditEventResource resource = new AuditEventResource();
                resource.setResourceId(res.getResourceId());
                resource.setResourceName(res.getResourceName());
                resource.setParentResource(res.getParentResource());
                resource.setId(res.getId());
                return resource;
            }).collect(Collectors.toList());
            history.setResources(resources);
        }
        return history;
    }

    /**
     * This is a straight field-by-field copy of the event definition, including its enable flag
     * and its resource identifier settings.
     */
    public static AuditEventMeta convertToDto(AuditEventMetaEntity entity) {
        if (entity == null) {
            return null;
        }
        return AuditEventMeta.builder().id(entity.getId()).createTime(entity.getCreateTime())
                .creationEvent(entity.getCreationEvent()).enable(entity.getEnable())
                .eventName(entity.getEventName()).eventType(entity.getEventType())
                .methodSignature(entity.getMethodSignature())
                .resourceIdentifier(entity.getResourceIdentifier())
                .absentResourceId(entity.getAbsentResourceId()).resourceType(entity.getResourceType())
                .updateTime(entity.getUpdateTime()).build();
    }

    /**
     * Only the operator's id and name are carried over.
     */
    public static AuditEventOperator convertToDto(EventOperator operator) {
        if (operator == null) {
            return null;
        }
        return AuditEventOperator.builder().operatorId(operator.getOperatorId())
                .operatorName(operator.getOperatorName())
                .build();
    }

    /**
     * This is the reverse of the history conversion, so operationEvent maps back to eventName. No
     * id is set, so the new entity carries no identity yet.
     */
    public static AuditEventEntity convertToEntity(CreateAuditEventParam param) {
        if (param == null) {
            return null;
        }
        AuditEventEntity entity = new AuditEventEntity();
        entity.setEventType(param.getEventType());
        entity.setMethodSignature(param.getMethodSignature());
        entity.setEventName(param.getOperationEvent());
        entity.setResourceType(param.getResourceType());
        entity.setExecutionType(param.getExecutionType());
        entity.setRequestUrl(param.getRequestUrl());
        entity.setEventInfo(param.getEventInfo());
        entity.setOperatorId(param.getOperatorId());
        entity.setOperatorName(param.getOperatorName());
        entity.setClientIp(param.getClientIp());
        entity.setServerIp(param.getServerIp());
        entity.setStartTime(param.getStartTime());
        entity.setEndTime(param.getEndTime());
        entity.setTaskId(param.getTaskId());
        entity.setStatus(param.getStatus());
        entity.setFailedReason(param.getFailedReason());
        // Role and aliUid are applied only when the request supplies them. When either is null,
        // its setter is skipped and the new entity keeps whatever value it starts with.
        if (param.getRole() != null) {
            entity.setOperatorRole(param.getRole());
        }
        if (param.getAliUid() != null) {
            entity.setAliUid(param.getAliUid());
        }
        // A null or empty resource list in the request leaves the entity's resources untouched.
        if (CollectionUtils.isNotEmpty(param.getResources())) {
            List<AuditEventResourceEntity> resources = param.getResources().stream().map(
                    res -> {
                        // Resource ids are not copied, so every resource entity built here is new.
                        // Only its resource id, name and parent are filled.
                        AuditEventResourceEntity resource = new AuditEventResourceEntity();
                        resource.setResourceId(res.getResourceId());
                        resource.setResourceName(res.getResourceName());
                        resource.setParentResource(res.getParentResource());
                        return resource;
                    }
            ).collect(Collectors.toList());
            entity.setResources(resources);
        }
        return entity;
    }

    /**
     * Only the event name and title are copied into the item. Unlike the converters above, there
     * is no null guard, so the argument must be non-null.
     */
    public static AuditEventModule.AuditEventItem convertToEventItemDto(AuditEventMetaEntity auditEventMetaEntity) {
        AuditEventModule.AuditEventItem auditEventItem = new AuditEventModule.AuditEventItem();
        auditEventItem.setEventName(auditEventMetaEntity.getEventName());
        auditEventItem.setTitle(auditEventMetaEntity.getTitle());
        return auditEventItem;
    }
}
