/*
 * Checks that TableCleaningService.cleanAll deletes subtask_log rows older than the preserve days
 * and keeps newer ones. Rows are tagged with a unique marker in exception_name, so the count and
 * the final delete touch only this test's rows.
 */
package com.veldevel.ocp.service.dataclean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class TableCleaningServiceTest {

    @Autowired
    private TableCleaningService tableCleaningService;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void rowsOlderThanThePreserveDaysAreDeletedInBatchesAndNewerKept() {
        String marker = "cleaning-test-" + System.nanoTime();
        // more old rows than two batches of the default 500
        insertLogs(marker, Instant.now().minus(31, ChronoUnit.DAYS), 1100);
        // Rows that are 29 days old must survive the cleaning, while the rows that are 31 days old
        // must all be deleted.
        insertLogs(marker, Instant.now().minus(29, ChronoUnit.DAYS), 3);

        tableCleaningService.cleanAll();

        // Exactly 3 rows should remain, which means all 1100 old rows went even though they span
        // several batches.
        assertEquals(3, metaJdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM subtask_log WHERE exception_name = ?", Integer.class, marker));
        metaJdbcTemplate.update("DELETE FROM subtask_log WHERE exception_name = ?", marker);
    }

    private void insertLogs(String marker, Instant createTime, int count) {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row gets subtask_id -1, the marker and the same create time, and batchUpdate
            // inserts them all in one call.
            rows.add(new Object[] {-1L, marker, Timestamp.from(createTime)});
        }
        metaJdbcTemplate.batchUpdate("INSERT INTO subtask_log (subtask_id, exception_name, create_time) "
                + "VALUES (?, ?, ?)", rows);
    }
}
