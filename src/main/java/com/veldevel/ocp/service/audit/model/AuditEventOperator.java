/*
 * The operator of audited events as an id and a name; it can be built or filled field by field.
 */
package com.veldevel.ocp.service.audit.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Schema(description = "operator of audit events")
public class AuditEventOperator {
    private Long operatorId;
    private String operatorName;
}
