/*
 * Settings and live counts of one connection pool, filled in by HikariConnectionPoolStatsProvider.
 */
package com.veldevel.ocp.service.app.model;

import lombok.Data;

@Data
public class ConnectionPoolStats {
    private String poolName;
    private int maxPoolSize;
    private int minIdle;
    private int activeConnections;
    private int idleConnections;
    private int totalConnections;
    private int threadsAwaitingConnection;
}
