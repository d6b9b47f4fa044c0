/*
 * Builds a HealthCheckMapper over the JdbcTemplate bean qualified monitorJdbcTemplate, so the
 * inherited code works on the monitor database connection.
 */
package com.veldevel.ocp.core.monitordb.dao.healthcheck;

import com.veldevel.ocp.core.dao.healthcheck.HealthCheckMapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MonitordbHealthCheckMapper extends HealthCheckMapper {

    public MonitordbHealthCheckMapper(@Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        super(monitorJdbcTemplate);
    }
}
