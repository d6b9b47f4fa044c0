package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;

import java.util.List;

import lombok.Data;

/**
 * A request to upgrade a cluster: the version to reach, how, and (for a rolling upgrade) the order
 * of its zones by name.
 */
@Data
public class UpgradeObClusterParam {
    private String destVersion;
    private UpgradeMode upgradeMode;
    private List<String> zoneOrder;
}
