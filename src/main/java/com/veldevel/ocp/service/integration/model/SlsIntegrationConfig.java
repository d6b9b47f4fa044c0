/*
 * Describes an SLS integration as returned to callers: its identity, region, endpoint, project,
 * access key and the clusters that use it.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An SLS integration; the access secret is never returned.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SlsIntegrationConfig {

    private Long id;
    private String name;
    private String region;
    private String endpoint;
    private String project;
    /**
     * The access key id is returned; only the secret part is withheld.
     */
    private String accessKey;
    private String description;
    /**
     * The clusters whose SQL audit uses this integration.
     */
    private List<SqlAuditClusterInfo> usingObClusterList;
}
