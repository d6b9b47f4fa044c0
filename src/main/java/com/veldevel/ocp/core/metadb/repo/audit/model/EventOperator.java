package com.veldevel.ocp.core.metadb.repo.audit.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A user that appears as operator of audit events.
 */
@Data
@AllArgsConstructor
public class EventOperator {
    private Long operatorId;
    private String operatorName;
}
