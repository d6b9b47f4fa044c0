/*
 * Builds the parameter objects from which audit event records are created. For a fresh call,
 * buildCreateParams turns each identifier into a resource descriptor and reads the operator, the
 * client and server addresses and the request URL from the current context. It then serialises the
 * API arguments to JSON and emits either one parameter per resource or one parameter covering them
 * all. For a retry, buildCreateParamForRetryTask copies a failed event found through
 * AuditEventService and marks the copy as a retry. The private static helpers decide whether an
 * identifier can be used as a numeric resource id.
 */
package com.veldevel.ocp.service.audit;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.metadb.repo.audit.accessor.ResourceAccessor;
import com.veldevel.ocp.core.metadb.repo.audit.model.ResourceDescriptor;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.service.audit.model.AuditEventHistory;
import com.veldevel.ocp.service.audit.model.AuditEventMeta;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam;
import com.veldevel.ocp.service.audit.model.param.CreateAuditEventParam.AuditResourceParam;
import com.veldevel.ocp.service.util.RequestContextUtils;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class AuditEventParamFactory {

    private final AuditEventService auditEventService;
    private final AuthenticationFacade authenticationFacade;

    public AuditEventParamFactory(AuditEventService auditEventService,
            AuthenticationFacade authenticationFacade) {
        this.auditEventService = auditEventService;
        this.authenticationFacade = authenticationFacade;
    }

    /**
     * The caller's apiParams map is changed in place and must be mutable, because uploaded files
     * are replaced by their original file names before the map becomes the event info JSON. With
     * identifiers [1, 2, 3], multiEvent true yields three parameters holding one resource each,
     * and false yields a single parameter holding all three.
     */
    public List<CreateAuditEventParam> buildCreateParams(List<?> identifiers, AuditEventMeta eventMeta,
            Map<String, Object> apiParams, boolean multiEvent) {
        // A null or empty identifier list returns at once, before any user, host or request
        // lookup.
        if (CollectionUtils.isEmpty(identifiers)) {
            return Collections.emptyList();
        }
        List<ResourceDescriptor> resourceDescriptors = createResourceDescriptors(eventMeta, identifiers);
        // These values are read once and shared by every parameter built below, so all events from
        // one call carry the same operator, addresses and URL.
        String clientIp = authenticationFacade.clientIp();
        String serverIp = HostUtils.getLocalIp();
        Long operatorId = authenticationFacade.currentUserId();
        String operatorName = authenticationFacade.currentUserName();
        for (String key : apiParams.keySet()) {
            Object value = apiParams.get(key);
            // Putting a new value under a key already present leaves the key set unchanged while
            // it is iterated. This keeps file content out of the JSON and stores only the file
            // name.
            if (value instanceof MultipartFile) {
                apiParams.put(key, ((MultipartFile) value).getOriginalFilename());
            }
        }
        String eventInfo = JsonUtils.toJsonString(apiParams);
        String url = RequestContextUtils.getCurrentRequestUrl();
        // Each descriptor is wrapped in its own singleton list, and each parameter takes its own
        // start time inside buildCreateParam.
        if (multiEvent) {
            return resourceDescriptors.stream()
                    .map(descriptor -> buildCreateParam(eventMeta, Collections.singletonList(descriptor), operatorId,
                            operatorName, clientIp, serverIp, url, eventInfo))
                    .collect(Collectors.toList());
        } else {
            return Collections.singletonList(buildCreateParam(eventMeta, resourceDescriptors, operatorId, operatorName,
                    clientIp, serverIp, url, eventInfo));
        }
    }

    /**
     * Looks up the first FAILED audit event recorded for the task id and, when one is found,
     * returns a copy marked as a RETRY execution with status UNFINISHED, a new start time and the
     * current operator and client address. Type, signature, URL, operation name, resource type and
     * event info come from the failed event, and the task id stays the same. With no failed event
     * the result is empty.
     */
    public Optional<CreateAuditEventParam> buildCreateParamForRetryTask(long dagId) {
        Optional<AuditEventHistory> optional =
                auditEventService.findAuditEventByTaskIdAndStatus(dagId, EventStatus.FAILED);
        return optional.map(auditEvent -> {
            CreateAuditEventParam param = CreateAuditEventParam.builder()
                    .eventType(auditEvent.getEventType())
                    .methodSignature(auditEvent.getMethodSignature())
                    .requestUrl(auditEvent.getRequestUrl())
                    .operationEvent(auditEvent.getOperationEvent())
                    .executionType(ExecutionType.RETRY)
                    .resourceType(auditEvent.getResourceType())
                    .operatorId(authenticationFacade.currentUserId())
                    .operatorName(authenticationFacade.currentUserName())
                    .startTime(OffsetDateTime.now())
                    .eventInfo(auditEvent.getEventInfo())
                    .taskId(dagId)
                    .status(EventStatus.UNFINISHED)
                    .clientIp(authenticationFacade.clientIp())
                    .build();
            // Resources are copied only when the failed event has some; otherwise the resources
            // value set by the builder is kept.
            if (CollectionUtils.isNotEmpty(auditEvent.getResources())) {
                List<AuditResourceParam> resources = auditEvent.getResources().stream()
                        .map(res -> AuditResourceParam.builder()
                                .resourceId(res.getResourceId())
                                .resourceName(res.getResourceName())
                                .parentResource(res.getParentResource())
                                .build())
                        .collect(Collectors.toList());
                param.setResources(resources);
            }
            return param;
        });
    }

    /**
     * Every parameter built here is a NEW execution. The start time is taken at build time, so in
     * multi-event mode consecutive parameters can differ slightly in start time. Descriptor fields
     * are copied one to one into resource params.
     */
    private static CreateAuditEventParam buildCreateParam(AuditEventMeta eventMeta,
            List<ResourceDescriptor> descriptors,
            Long operatorId, String operatorName, String clientIp, String serverIp, String url, String eventInfo) {
        OffsetDateTime startTime = OffsetDateTime.now();
        return CreateAuditEventParam.builder()
                .eventType(eventMeta.getEventType())
                .methodSignature(eventMeta.getMethodSignature())
                .operationEvent(eventMeta.getEventName())
                .executionType(ExecutionType.NEW)
                .resourceType(eventMeta.getResourceType())
                .requestUrl(url)
                .resources(descriptors.stream()
                        .map(des -> AuditResourceParam.builder()
                                .resourceId(des.getResourceId())
                                .resourceName(des.getResourceName())
                                .parentResource(des.getParentResource())
                                .build())
                        .collect(Collectors.toList()))
                .operatorId(operatorId)
                .operatorName(operatorName)
                .startTime(startTime)
                .clientIp(clientIp)
                .serverIp(serverIp)
                .eventInfo(eventInfo)
                .build();
    }

    /**
     * Maps identifiers in order. Those judged to lack a usable id become name-only descriptors:
     * null becomes "NO RESOURCE", and anything else takes its String.valueOf form, so Integer 5
     * gets the name "5". The rest are converted to Long and resolved into a full descriptor by the
     * accessor for the event's resource type.
     */
    private static List<ResourceDescriptor> createResourceDescriptors(AuditEventMeta eventMeta,
            List<?> identifiers) {
        return identifiers.stream()
                .map(identifier -> {
                    if (absentResourceId(eventMeta, identifier)) {
                        return ResourceDescriptor
                                .builder()
                                .resourceName(identifier == null ? "NO RESOURCE" : String.valueOf(identifier))
                                .build();
                    } else {
                        Long resourceId = convertToLong(identifier);
                        return ResourceAccessor
                                .of(eventMeta.getResourceType())
                                .resourceDescriptor(resourceId);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * True when the event meta says the resource has no id, or when the identifier is neither a
     * Long nor a String that parses as one. Only Long counts as numeric, so an Integer or a null
     * identifier is treated as absent. For example, " 42 " is a usable id and "abc" is not.
     */
    private static boolean absentResourceId(AuditEventMeta eventMeta, Object identifier) {
        if (eventMeta.getAbsentResourceId()) {
            return true;
        }
        if (identifier instanceof Long) {
            return false;
        } else if (identifier instanceof String) {
            return !canConvertToLong((String) identifier);
        } else {
            return true;
        }
    }

    /**
     * Reached only after absentResourceId returned false, so the value is a Long or a String that
     * parses once trimmed; " 42 " yields 42.
     */
    private static Long convertToLong(Object identifier) {
        if (identifier instanceof Long) {
            return (Long) identifier;
        }
        if (identifier instanceof String) {
            return Long.parseLong(((String) identifier).trim());
        }
        throw new IllegalArgumentException("Cannot convert identifier to Long: " + identifier);
    }

    /**
     * Trims before parsing, matching convertToLong. Null, blank, non-numeric and out-of-range text
     * give false instead of an exception.
     */
    private static boolean canConvertToLong(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            Long.parseLong(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
