/*
 * Tests that the partition readiness check for a monitordb table only reports ready once the
 * table's range partitions reach far enough past the current time. A test-only
 * PartitionRolloverPolicy bean names a table unique to this run, reads its partition bounds as
 * epoch seconds, and turns on the initial check. The test then creates the table with one hour of
 * coverage and expects it not ready, extends coverage to three hours, and polls until ready. The
 * table is dropped even when an assertion fails.
 */
package com.veldevel.ocp.service.partition;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.service.partition.codec.StandardTimePartitionValueCodec;
import com.veldevel.ocp.service.partition.codec.TimePartitionValueCodec;
import com.veldevel.ocp.service.partition.model.DatabaseScope;
import com.veldevel.ocp.service.partition.policy.PartitionRolloverPolicy;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Shortens the check interval to one second, so the runner rechecks the table several times within
 * the test's sleeps.
 */
@SpringBootTest(properties = "ocp.partition.initial-check.interval.seconds=1")
class PartitionReadinessRunnerTest {

    /**
     * The millisecond suffix gives each run its own table name, so a table from another run cannot
     * satisfy or block this one.
     */
    private static final String TABLE = "partition_probe_" + System.currentTimeMillis();

    @TestConfiguration
    static class ProbePolicy {
        @Bean
        PartitionRolloverPolicy probePolicy() {
            return new PartitionRolloverPolicy() {
                public DatabaseScope getScope() {
                    return DatabaseScope.Monitordb;
                }

                public String getTableName() {
                    return TABLE;
                }

                public TimePartitionValueCodec getPartitionValueCodec() {
                    // Bounds are read as epoch seconds, matching the ts values the test builds
                    // from Instant.getEpochSecond.
                    return StandardTimePartitionValueCodec.EPOCH_SECONDS;
                }

                // Turns on the initial check for this table, which is the check the test waits on.
                public boolean isInitialCheckEnabled() {
                    return true;
                }
            };
        }
    }

    @Autowired
    private PartitionReadinessService partitionReadinessService;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Test
    void theRunnerWaitsUntilThePartitionsReachTheRequiredCoverage() throws Exception {
        long now = Instant.now().getEpochSecond();
        try {
            // No table exists yet, so the check cannot report ready.
            assertFalse(partitionReadinessService.isReady(DatabaseScope.Monitordb, TABLE));
            // one hour ahead: less than the 120 minutes required
            monitorJdbcTemplate.execute("CREATE TABLE " + TABLE + " (id BIGINT, ts BIGINT, PRIMARY KEY (id, ts)) "
                    + "PARTITION BY RANGE (ts) (PARTITION p0 VALUES LESS THAN (" + (now + 3600) + "), "
                    + "PARTITION pmax VALUES LESS THAN MAXVALUE)");
            // Sleeping 2500 ms spans at least two one-second check intervals, so "not ready" below
            // reflects a check of the one-hour table rather than no check at all.
            Thread.sleep(2500);
            assertFalse(partitionReadinessService.isReady(DatabaseScope.Monitordb, TABLE));

            // p1 ends at now + 3 * 3600, which is 180 minutes of coverage and above the 120
            // required.
            monitorJdbcTemplate.execute("ALTER TABLE " + TABLE + " REORGANIZE PARTITION pmax INTO (PARTITION p1 "
                    + "VALUES LESS THAN (" + (now + 3 * 3600) + "), PARTITION pmax VALUES LESS THAN MAXVALUE)");
            // Polls at most 100 times, 100 ms apart (about ten seconds), stopping early once
            // ready. The assert below then fails if the runner never caught up.
            for (int i = 0; i < 100 && !partitionReadinessService.isReady(DatabaseScope.Monitordb, TABLE); i++) {
                Thread.sleep(100);
            }
            assertTrue(partitionReadinessService.isReady(DatabaseScope.Monitordb, TABLE));
        } finally {
            // Dropping in finally keeps a failed assertion from leaving the table behind.
            monitorJdbcTemplate.execute("DROP TABLE IF EXISTS " + TABLE);
        }
    }
}
