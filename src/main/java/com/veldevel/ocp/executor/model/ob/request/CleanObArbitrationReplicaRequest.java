package com.veldevel.ocp.executor.model.ob.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Removes the replicas of a cluster from an arbitration service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CleanObArbitrationReplicaRequest {

    private String hostIp;

    private Integer svrPort;

    private String installPath;

    private String runUser;

    private Long obClusterId;
}
