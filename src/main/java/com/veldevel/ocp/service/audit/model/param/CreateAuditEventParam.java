/*
 * Carries the fields needed to record one audit event: what ran, its type and target resources,
 * who ran it, the outcome and timing, and request origin. Lombok generates getters, setters,
 * builder and constructors. Callers can check the required fields with validate, which leaves
 * everything else optional.
 */
package com.veldevel.ocp.service.audit.model.param;

import com.veldevel.ocp.core.constant.audit.EventStatus;
import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ExecutionType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.Validate;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class CreateAuditEventParam {

    private String operationEvent;
    private EventType eventType;
    private String methodSignature;
    private ResourceType resourceType;
    // Only the no-args constructor starts with an empty list; the builder leaves it unset.
    private List<AuditResourceParam> resources = new ArrayList<>();
    private Long operatorId;
    private String operatorName;
    private EventStatus status;
    private String failedReason;
    private Long taskId;
    private String eventInfo;
    private ExecutionType executionType;
    private String requestUrl;
    private String clientIp;
    private String serverIp;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private String role;
    private String aliUid;

    /**
     * Checks the required fields in order and stops at the first failure. Validate's null checks
     * throw NullPointerException. A false condition, or an empty operatorName, throws
     * IllegalArgumentException. Resources, status, endTime and all other fields are not checked.
     */
    public void validate() {
        Validate.notNull(operationEvent, "param 'operationEvent' can't be null");
        Validate.notNull(eventType, "param 'eventType' can't be null");
        Validate.notNull(resourceType, "param 'resourceType' can't be null");
        // Unboxing a null operatorId throws NullPointerException here, before the check runs. Zero
        // and negative ids fail the check.
        Validate.isTrue(operatorId > 0, "param 'operatorId' must be positive");
        Validate.notEmpty(operatorName, "param 'operatorName' can't be empty");
        Validate.notNull(startTime, "param 'startTime' can't be null");
    }

    /**
     * Describes one audited resource by id, name and parent, as an element of the resources list.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class AuditResourceParam {
        private Long resourceId;
        private String resourceName;
        private String parentResource;
    }
}
