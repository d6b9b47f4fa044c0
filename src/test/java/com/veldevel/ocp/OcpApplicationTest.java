/*
 * Boots the whole application and checks that the two JdbcTemplate beans, picked by qualifier,
 * reach different schemas.
 */
package com.veldevel.ocp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class OcpApplicationTest {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Test
    void contextStartsOnBothDatabases() {
        // select database() returns the connection's current schema, so each assertion shows which
        // schema a template's data source uses.
        assertEquals("ocp_meta", metaJdbcTemplate.queryForObject("select database()", String.class));
        assertEquals("ocp_monitor", monitorJdbcTemplate.queryForObject("select database()", String.class));
    }
}
