package com.veldevel.ocp.service.app.provider;

import com.veldevel.ocp.service.app.model.ConnectionPoolStats;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reads the connection pools of the metadb and the monitor database. This program keeps no pool to
 * a config server, so that one is null.
 */
@Component
public class HikariConnectionPoolStatsProvider implements ConnectionPoolStatsProvider {

    @Autowired
    @Qualifier("dataSource")
    private DataSource metaDataSource;

    @Autowired
    @Qualifier("monitorDataSource")
    private DataSource monitorDataSource;

    @Override
    public ConnectionPoolStats getMetadbStats() {
        return stats(metaDataSource);
    }

    @Override
    public ConnectionPoolStats getMonitordbStats() {
        return stats(monitorDataSource);
    }

    @Override
    public ConnectionPoolStats getConfigServerStats() {
        return null;
    }

    /**
     * Null for a data source that is no Hikari pool; the counts stay 0 until the pool has started.
     */
    private static ConnectionPoolStats stats(DataSource dataSource) {
        if (!(dataSource instanceof HikariDataSource hikari)) {
            return null;
        }
        ConnectionPoolStats stats = new ConnectionPoolStats();
        stats.setPoolName(hikari.getPoolName());
        stats.setMaxPoolSize(hikari.getMaximumPoolSize());
        stats.setMinIdle(hikari.getMinimumIdle());
        HikariPoolMXBean pool = hikari.getHikariPoolMXBean();
        if (pool != null) {
            stats.setActiveConnections(pool.getActiveConnections());
            stats.setIdleConnections(pool.getIdleConnections());
            stats.setTotalConnections(pool.getTotalConnections());
            stats.setThreadsAwaitingConnection(pool.getThreadsAwaitingConnection());
        }
        return stats;
    }
}
