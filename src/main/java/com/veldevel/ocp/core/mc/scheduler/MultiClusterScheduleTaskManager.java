package com.veldevel.ocp.core.mc.scheduler;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * The scheduled work of multi-cluster mode: the replication of records between the metadbs of the
 * management instances (table mc_replication_definition).
 */
@Slf4j
@Component
public class MultiClusterScheduleTaskManager {

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    /**
     * Stops every replication into this server's metadb.
     */
    public void disableAllReplicationTask() {
        int count = metaJdbcTemplate.update("UPDATE mc_replication_definition SET valid = 0 WHERE valid = 1");
        log.info("Disabled {} replication definitions", count);
    }
}
