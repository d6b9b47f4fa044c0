package com.veldevel.ocp.core.dao.healthcheck;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Queries on the tables of one database for the table health check. Table and column names come
 * from the database's own catalog and the table metas, and are quoted as identifiers.
 */
public abstract class HealthCheckMapper {

    private final JdbcTemplate jdbcTemplate;

    protected HealthCheckMapper(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public List<TableBasicStats> findAllTableStats() {
        return jdbcTemplate.query("SELECT TABLE_NAME, TABLE_ROWS FROM information_schema.TABLES "
                + "WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE' ORDER BY TABLE_NAME",
                (rs, i) -> new TableBasicStats(rs.getString(1), rs.getLong(2)));
    }

    /**
     * Null for an empty table.
     */
    public OffsetDateTime findEarliestTime(String tableName, String column) {
        return queryTime("SELECT MIN(" + quote(column) + ") FROM " + quote(tableName));
    }

    public OffsetDateTime findLatestTime(String tableName, String column) {
        return queryTime("SELECT MAX(" + quote(column) + ") FROM " + quote(tableName));
    }

    /**
     * Rows whose foreign key names a parent id that does not exist.
     */
    public long countOrphanGeneric(String tableName, String fkColumn, String parentTable) {
        Long count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + quote(tableName) + " c WHERE c."
                + quote(fkColumn) + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + quote(parentTable)
                + " p WHERE p.id = c." + quote(fkColumn) + ")", Long.class);
        return count == null ? 0 : count;
    }

    private OffsetDateTime queryTime(String sql) {
        Timestamp time = jdbcTemplate.queryForObject(sql, Timestamp.class);
        return time == null ? null : OffsetDateTime.ofInstant(time.toInstant(), ZoneId.systemDefault());
    }

    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
}
