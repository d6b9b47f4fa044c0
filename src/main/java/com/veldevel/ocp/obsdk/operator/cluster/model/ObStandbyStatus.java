package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * A standby cluster as its primary sees it.
 */
@Data
public class ObStandbyStatus {

    private Long clusterId;
    private String clusterName;
    private String clusterRole;
    private String clusterStatus;
    private Long currentScn;
    /**
     * Root servers as ip:rpcPort:sqlPort entries separated by ';'.
     */
    private String rootserviceList;
    private String synchronizationStatus;
}
