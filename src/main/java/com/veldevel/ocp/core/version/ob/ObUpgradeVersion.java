package com.veldevel.ocp.core.version.ob;

import java.util.List;

import lombok.Data;

/**
 * A version in the upgrade dependencies of a server version: the versions it can be upgraded to
 * directly, and whether reaching it needs its own package (binary) rather than an in-place step.
 */
@Data
public class ObUpgradeVersion {
    private String version;
    private List<String> canBeUpgradedTo;
    private boolean requireFromBinary;
}
