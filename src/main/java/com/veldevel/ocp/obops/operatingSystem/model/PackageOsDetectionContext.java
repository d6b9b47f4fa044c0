package com.veldevel.ocp.obops.operatingSystem.model;

import lombok.Data;

/**
 * Which cluster, of which kind, to detect the package operating system of.
 */
@Data
public class PackageOsDetectionContext {

    private Long clusterId;

    private PackageOsDetectionTypeEnum typeEnum;
}
