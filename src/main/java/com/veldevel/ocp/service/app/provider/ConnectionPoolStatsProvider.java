/*
 * Reports connection pool statistics separately for the meta database, the monitor database and
 * the config server.
 */
package com.veldevel.ocp.service.app.provider;

import com.veldevel.ocp.service.app.model.ConnectionPoolStats;

public interface ConnectionPoolStatsProvider {

    ConnectionPoolStats getMetadbStats();

    ConnectionPoolStats getMonitordbStats();

    ConnectionPoolStats getConfigServerStats();
}
