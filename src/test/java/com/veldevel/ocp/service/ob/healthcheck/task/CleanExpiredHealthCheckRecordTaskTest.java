/*
 * Inserts two health-check records for a fresh cluster id, one 31 days old and one 1 day old. It
 * ticks the cleanup schedule once, waits for the task that the tick started, and checks that only
 * the newer record is left.
 */
package com.veldevel.ocp.service.ob.healthcheck.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.schedule.ScheduledJobRunner;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class CleanExpiredHealthCheckRecordTaskTest {

    @Autowired
    private ScheduledJobRunner runner;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void theScheduleDeletesOnlyExpiredRecords() {
        // The nanoTime cluster id keeps these rows apart from any others, and the final query
        // filters on it.
        long clusterId = System.nanoTime();
        String insert = "INSERT INTO ob_health_check_record (cluster_id, result, create_time) VALUES (?, ?, ?)";
        // The cleanup cutoff must lie between 1 and 31 days of age for this test to pass; its
        // exact value is not pinned.
        metaJdbcTemplate.update(insert, clusterId, "old", Timestamp.valueOf(LocalDateTime.now().minusDays(31)));
        metaJdbcTemplate.update(insert, clusterId, "new", Timestamp.valueOf(LocalDateTime.now().minusDays(1)));

        // The tick runs the named schedule once and returns its record.
        ScheduledJobRecord record = runner.tick("CleanExpiredHealthCheckRecordSchedule");
        assertEquals(ExecutionStatus.SUCCESS, record.getStatus(), record.getExecInfo());
        // The exec info has the form "task <id>", so the five characters of "task " are dropped;
        // for example, "task 42" gives 42.
        long taskId = Long.parseLong(record.getExecInfo().substring("task ".length()));
        // The deletion happens in the task, so the check has to wait for the task to end.
        assertEquals(TaskState.SUCCESSFUL, TaskWait.waitForEnd(taskInstanceManager, taskId).getStatus());

        assertEquals(List.of("new"), metaJdbcTemplate.queryForList(
                "SELECT result FROM ob_health_check_record WHERE cluster_id = ?", String.class, clusterId));
    }
}
