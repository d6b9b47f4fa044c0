/*
 * Lombok @Data bean of mutable fields with generated getters, setters, equals and toString; every
 * field is a boxed type, so any of them reads null until set.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * Cluster-wide major compaction state.
 */
@Data
public class ObClusterCompaction {

    private String cluster;
    private Long frozenVersion;
    private Long globalBroadcastVersion;
    private String mergeStatus;
    private Boolean mergeError;
    private Long lastMergedVersion;
    private Long frozenTime;
}
