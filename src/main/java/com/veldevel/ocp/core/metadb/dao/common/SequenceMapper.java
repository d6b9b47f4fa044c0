package com.veldevel.ocp.core.metadb.dao.common;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Named counters in the metadb table ocp_sequence, one row per name.
 */
@Repository
public class SequenceMapper {

    private static final long INITIAL_VALUE = 1L;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate jdbcTemplate;

    /**
     * The next value, with its row locked until the transaction ends; null if there is no row.
     */
    public Long nextVal(String name) {
        List<Long> values = jdbcTemplate.queryForList(
                "SELECT next_val FROM ocp_sequence WHERE name = ? FOR UPDATE", Long.class, name);
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Creates the row starting at 1; 0 rows if another caller created it first.
     */
    public int init(String name) {
        return jdbcTemplate.update("INSERT IGNORE INTO ocp_sequence (name, next_val) VALUES (?, ?)", name,
                INITIAL_VALUE);
    }

    public int increment(String name) {
        return jdbcTemplate.update("UPDATE ocp_sequence SET next_val = next_val + 1 WHERE name = ?", name);
    }

    /**
     * Sets the next value only while it still is oldNextVal.
     */
    public int update(String name, long oldNextVal, long newNextVal) {
        return jdbcTemplate.update("UPDATE ocp_sequence SET next_val = ? WHERE name = ? AND next_val = ?",
                newNextVal, name, oldNextVal);
    }
}
