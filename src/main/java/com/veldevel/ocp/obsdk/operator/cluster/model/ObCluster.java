package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * The cluster as it reports itself: id, name, primary/standby role and replay position.
 */
@Data
public class ObCluster {

    private Long clusterId;
    private String clusterName;
    private String clusterRole;
    private String clusterStatus;
    private Long currentScn;
    private Long standbyBecamePrimaryScn;
    /**
     * Seconds a standby lags behind its primary.
     */
    private Double delayTime;
    private Timestamp created;
}
