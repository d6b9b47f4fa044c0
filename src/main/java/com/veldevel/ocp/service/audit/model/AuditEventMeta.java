/*
 * The stored description of one audited event: the method signature it is bound to, its event type
 * and name, the resource type it concerns and where the identifier comes from, plus flags and
 * creation and update times. Builder and no-arg constructor are both available.
 */
package com.veldevel.ocp.service.audit.model;

import com.veldevel.ocp.core.constant.audit.EventType;
import com.veldevel.ocp.core.constant.audit.ResourceType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "audit event meta")
public class AuditEventMeta {
    private Long id;
    private EventType eventType;
    private String methodSignature;
    private String eventName;
    private ResourceType resourceType;
    @Schema(description = "where the resource identifier is taken from in the audited call")
    private String resourceIdentifier;
    @Schema(description = "the identifiers are names, not resource ids")
    private Boolean absentResourceId;
    private Boolean creationEvent;
    private Boolean enable;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}
