package com.veldevel.ocp.obsdk.accessor.standby.model;

import java.util.List;

import lombok.Data;

/**
 * Where a standby tenant reads its primary's log from.
 */
@Data
public class ChangeLogRestoreSourceInput {

    private LogTransportMode logTransportMode;
    private String primaryTenant;
    private String primaryUsername;
    private String primaryPassword;
    private List<ObAccessPoint> accessPointList;

    /**
     * Seconds the standby holds back its replay; null keeps the current delay.
     */
    private Long recoveryDelay;
}
