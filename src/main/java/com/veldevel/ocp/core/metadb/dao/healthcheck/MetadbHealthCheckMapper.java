/*
 * Binds HealthCheckMapper to the metadb by handing the superclass the metaJdbcTemplate, chosen by
 * qualifier because two JdbcTemplate beans exist.
 */
package com.veldevel.ocp.core.metadb.dao.healthcheck;

import com.veldevel.ocp.core.dao.healthcheck.HealthCheckMapper;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class MetadbHealthCheckMapper extends HealthCheckMapper {

    public MetadbHealthCheckMapper(@Qualifier("metaJdbcTemplate") JdbcTemplate metaJdbcTemplate) {
        super(metaJdbcTemplate);
    }
}
