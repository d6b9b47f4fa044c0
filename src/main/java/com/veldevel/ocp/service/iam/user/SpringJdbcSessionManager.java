/*
 * Deletes users' login sessions from the SPRING_SESSION table of the meta database with a single
 * DELETE per call. Both entry points go through the list form, which wraps the meta JdbcTemplate
 * in a named-parameter template.
 */
package com.veldevel.ocp.service.iam.user;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

import lombok.extern.slf4j.Slf4j;

/**
 * Ends the login sessions of users, kept in the session tables of the metadb (SPRING_SESSION,
 * its attributes go with it).
 */
@Slf4j
@Component
public class SpringJdbcSessionManager {

    private final NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Wrapping the meta template allows a named list parameter, which is expanded into the IN
     * clause.
     */
    public SpringJdbcSessionManager(@Qualifier("metaJdbcTemplate") JdbcTemplate metaJdbcTemplate) {
        this.jdbcTemplate = new NamedParameterJdbcTemplate(metaJdbcTemplate);
    }

    public int cleanSessionsByUsername(String username) {
        return cleanSessionsByUsernameList(List.of(username));
    }

    public int cleanSessionsByUsernameList(List<String> usernames) {
        // An empty list returns 0 without touching the database, since "IN ()" would not be valid
        // SQL.
        if (usernames.isEmpty()) {
            return 0;
        }
        // The count returned is the number of SPRING_SESSION rows deleted, one per session, so one
        // user may account for several.
        int deleted = jdbcTemplate.update("DELETE FROM SPRING_SESSION WHERE PRINCIPAL_NAME IN (:usernames)",
                new MapSqlParameterSource("usernames", usernames));
        log.info("Cleaned {} sessions of users {}", deleted, usernames);
        return deleted;
    }
}
