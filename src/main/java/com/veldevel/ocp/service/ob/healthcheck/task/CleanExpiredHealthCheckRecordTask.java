/*
 * Runs as a subtask that removes aged health check rows in a single DELETE, using a retention in
 * days read when it runs. It keeps no state, so run and rollback both hand back the context
 * unchanged.
 */
package com.veldevel.ocp.service.ob.healthcheck.task;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deletes the cluster health check records (table ob_health_check_record of the metadb) older than
 * the retention days of {@link PropertyManager#getHealthCheckRecordRetentionDays()}.
 */
@Slf4j
public class CleanExpiredHealthCheckRecordTask implements Subtask {

    @Override
    public String getName() {
        return "Clean expired health check record";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context context) {
        JdbcTemplate metaJdbcTemplate = BeanUtils.getBean("metaJdbcTemplate", JdbcTemplate.class);
        // The retention is read on each run, so a changed setting applies from the next run
        // without a restart.
        int days = BeanUtils.getBean(PropertyManager.class).getHealthCheckRecordRetentionDays();
        // The cutoff is now minus the retention in the server's local time; with 30 days, a run at
        // noon deletes rows created before noon thirty days earlier, and the log reports how many
        // went.
        int deleted = metaJdbcTemplate.update("DELETE FROM ob_health_check_record WHERE create_time < ?",
                Timestamp.valueOf(LocalDateTime.now().minusDays(days)));
        log.info("Deleted {} health check records older than {} days", deleted, days);
        return context;
    }

    /**
     * Deleted records are not restored.
     */
    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {
    }
}
