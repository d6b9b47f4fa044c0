package com.veldevel.ocp.core.configurl.event;

import java.util.Collection;
import java.util.List;

import lombok.Value;

/**
 * Tells the config server that what it serves for these clusters has changed.
 */
@Value
public class RefreshClusterCacheEvent {
    List<String> clusterNames;

    public RefreshClusterCacheEvent(String clusterName) {
        this.clusterNames = List.of(clusterName);
    }

    public RefreshClusterCacheEvent(Collection<String> clusterNames) {
        this.clusterNames = List.copyOf(clusterNames);
    }
}
