/*
 * Lombok @Data bean whose boxed fields read null until set; the versions and the two merge times
 * stay raw Long values, with no unit conversion done here.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * One zone with its state and merge progress.
 */
@Data
public class ObZone {

    private String zone;
    private String status;
    private String idc;
    private String region;
    private String mergeStatus;
    private Long allMergedVersion;
    private Long lastMergedVersion;
    private Long broadcastVersion;
    private Boolean mergeTimeout;
    private Long mergeStartTime;
    private Long lastMergedTime;
}
