package com.veldevel.ocp.obops.sqlaudit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A cluster whose SQL audit is written to an integration.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SqlAuditClusterInfo {
    private Long clusterId;
    private String clusterName;
}
