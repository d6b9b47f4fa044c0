/*
 * Checks TableHealthService's metadb report, which is built from table metadata. A subtask_log row
 * pointing at no subtask is inserted, and the report is expected to count it as an orphan and show
 * its time as the table's earliest. Tables are marked SUCCESS, or lack_of_table_meta when no
 * metadata describes them. A call with false returns the cached last result, while a fresh
 * monitordb check is stamped no earlier. The inserted row is found and deleted through a unique
 * marker.
 */
package com.veldevel.ocp.service.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.service.app.model.TableHealthCheckResult;
import com.veldevel.ocp.service.app.model.TableHealthInfo;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TableHealthServiceTest {

    @Autowired
    private TableHealthService tableHealthService;

    @Autowired
    private LocalServer localServer;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void metadbHealthFollowsTheYamlMetas() {
        // Stored as exception_name, so the row can be deleted afterwards without touching any
        // other.
        String marker = "health-test-" + System.nanoTime();
        // Ten years back, so the row is expected to be the table's oldest and set earliestTime;
        // truncating to seconds keeps the comparison below free of fractions the column may drop.
        Instant old = Instant.now().minus(3650, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        // an orphan: no subtask has id -1
        metaJdbcTemplate.update("INSERT INTO subtask_log (subtask_id, exception_name, create_time) VALUES (?, ?, ?)",
                -1L, marker, Timestamp.from(old));
        try {
            TableHealthCheckResult result = tableHealthService.getMetadbHealth(true);
            assertEquals(localServer.getId(), result.getServerId());

            TableHealthInfo log = info(result, "subtask_log");
            assertEquals("SUCCESS", log.getCheckResult());
            assertEquals(old, log.getEarliestTime().toInstant());
            // At least one, since other orphans may already be in the table.
            assertTrue(log.getOrphanCount() >= 1);

            TableHealthInfo sequence = info(result, "ocp_sequence");
            assertEquals("SUCCESS", sequence.getCheckResult());
            // The test expects -1 here, not a count of zero.
            assertEquals(-1, sequence.getOrphanCount());
            assertEquals("lack_of_table_meta", info(result, "config_property").getCheckResult());

            // false returns the result just computed, the very same object.
            assertSame(result, tableHealthService.getMetadbHealth(false));
            // Monitordb is checked fresh, so its check time is not before the metadb check's.
            assertFalse(tableHealthService.getMonitordbHealth(true).getCheckTime().isBefore(result.getCheckTime()));
        } finally {
            metaJdbcTemplate.update("DELETE FROM subtask_log WHERE exception_name = ?", marker);
        }
    }

    private static TableHealthInfo info(TableHealthCheckResult result, String table) {
        // Throws NoSuchElementException when the report has no entry for the table.
        return result.getContents().stream().filter(i -> i.getTableName().equals(table)).findFirst().orElseThrow();
    }
}
