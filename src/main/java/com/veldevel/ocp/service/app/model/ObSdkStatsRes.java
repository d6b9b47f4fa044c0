package com.veldevel.ocp.service.app.model;

import com.veldevel.ocp.obsdk.connector.ObConnectorStatEntry;

import java.util.List;

import lombok.Data;

/**
 * The cluster connectors one instance holds: those cached for reuse and those waiting to be
 * closed.
 */
@Data
public class ObSdkStatsRes {
    private String serverId;
    private long holderCapacity;
    private long maxIdleSeconds;
    private int totalConnectorCount;
    private int cacheConnectorCount;
    private int delayedCloseConnectorCount;
    private List<ObConnectorStatEntry> cacheList;
    private List<ObConnectorStatEntry> delayedCloseList;
}
