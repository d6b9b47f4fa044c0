package com.veldevel.ocp.obops.cluster.event;

import lombok.Getter;
import lombok.ToString;

/**
 * The version cached for this cluster is stale (its servers were upgraded) and must be read
 * again.
 */
@Getter
@ToString
public class InvalidateObVersionEvent {

    private final String clusterName;

    public InvalidateObVersionEvent(String clusterName) {
        this.clusterName = clusterName;
    }
}
