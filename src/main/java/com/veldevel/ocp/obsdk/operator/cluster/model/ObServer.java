package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * One server as the cluster lists it.
 */
@Data
public class ObServer {

    private String svrIp;
    private Integer svrPort;
    private Integer innerPort;
    private String zone;
    private String status;
    private Boolean withRootserver;
    /**
     * Microseconds since epoch when the server was stopped, 0 while it runs.
     */
    private Long stopTime;
    private String buildVersion;
}
