package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.distributed.server.LocalServer;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Locks held across all management instances, kept in the leader's metadb. This server is the only
 * instance and the leader, so they are rows of its own metadb.
 */
@Configuration
public class McLockConfiguration {

    @Bean("mcLockManager")
    public LockManager mcLockManager(@Qualifier("metaJdbcTemplate") JdbcTemplate metaJdbcTemplate,
            LocalServer localServer) {
        return new LockManager(metaJdbcTemplate, localServer);
    }
}
