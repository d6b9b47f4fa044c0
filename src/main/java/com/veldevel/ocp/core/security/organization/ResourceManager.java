/*
 * Checks that given resource ids exist by counting matching rows in the metadb table mapped to
 * each resource type. It queries through the JdbcTemplate qualified "metaJdbcTemplate", wrapped so
 * the queries can use named parameters.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Tells whether resources exist in the metadb, by the table that holds each resource type.
 */
@Component
public class ResourceManager {

    /**
     * Only these four types can be checked; any other type with a non-empty id set makes
     * allResourcesExists throw.
     */
    private static final Map<ResourceType, String> TABLES = Map.of(
            ResourceType.CLUSTER, "ob_cluster",
            ResourceType.TENANT, "ob_tenant",
            ResourceType.HOST, "compute_host",
            ResourceType.OBPROXY, "obproxy_cluster");

    private final NamedParameterJdbcTemplate jdbcTemplate;

    public ResourceManager(@Qualifier("metaJdbcTemplate") JdbcTemplate metaJdbcTemplate) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(metaJdbcTemplate);
    }

    /**
     * Returns false at the first type whose count differs from its set size. For example, ids {1,
     * 2, 3} with only 1 and 3 in ob_tenant count 2, not 3. Empty sets are skipped, so an empty map
     * gives true.
     */
    public boolean allResourcesExists(Map<ResourceType, Set<Long>> resources) {
        for (Map.Entry<ResourceType, Set<Long>> entry : resources.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            String table = TABLES.get(entry.getKey());
            if (table == null) {
                throw new IllegalArgumentException("Unsupported resource type: " + entry.getKey());
            }
            // The table name comes only from TABLES, so only the ids are bound; the set is
            // expanded into the IN list.
            Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE id IN (:ids)",
                    new MapSqlParameterSource("ids", entry.getValue()), Integer.class);
            if (count == null || count != entry.getValue().size()) {
                return false;
            }
        }
        return true;
    }
}
