package com.veldevel.ocp.service.app.model;

import lombok.Data;

@Data
public class ConnectionPoolStatsRes {
    private String serverId;
    private ConnectionPoolStats metadb;
    private ConnectionPoolStats monitordb;
    /**
     * Null where the instance has no pool to a config server.
     */
    private ConnectionPoolStats configServer;
}
