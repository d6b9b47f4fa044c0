package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * One version an upgrade passes through, and whether it is reached by the direct upgrade
 * scripts.
 */
@Data
public class UpgradeStageVersion {

    private String obVersion;

    private Boolean directUpgrade;
}
