/*
 * Describes an ES integration as returned to callers: its identity, address, user name,
 * description and the clusters that use it.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An ES integration; the password is never returned.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsIntegrationConfig {

    private Long id;
    private String name;
    private String url;
    private String username;
    private String description;
    /**
     * The clusters whose SQL audit uses this integration.
     */
    private List<SqlAuditClusterInfo> usingObClusterList;
}
