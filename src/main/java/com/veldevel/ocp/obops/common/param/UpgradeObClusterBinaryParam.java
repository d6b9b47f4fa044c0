package com.veldevel.ocp.obops.common.param;

import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.obops.common.model.UpgradeStageVersion;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An upgrade of a cluster's server binaries: the versions it passes through in order, how the
 * zones are upgraded and in which order, and the package operating system per zone.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeObClusterBinaryParam {

    private List<UpgradeStageVersion> stageVersions;

    private UpgradeMode upgradeMode;

    private List<ZonePackageOperatingSystem> zonePackageOperatingSystemList;

    private Boolean freezeServer;

    private List<String> zoneOrder;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ZonePackageOperatingSystem {

        private String zone;

        private String packageOperatingSystem;
    }
}
