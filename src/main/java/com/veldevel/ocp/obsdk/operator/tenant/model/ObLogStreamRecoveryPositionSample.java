package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

/**
 * Replay position of one log stream of a standby tenant, sampled at one moment.
 */
@Data
public class ObLogStreamRecoveryPositionSample {

    private Long lsId;
    private String zone;
    private String svrIp;
    private Integer svrPort;
    private Long syncScn;
    private Long readableScn;
    /**
     * Sample time, microseconds since epoch.
     */
    private Long timestampUsec;
}
