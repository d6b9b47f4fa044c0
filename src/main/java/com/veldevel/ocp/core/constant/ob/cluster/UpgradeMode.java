package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * ROLLING upgrades zones one at a time while the cluster keeps serving; ORDINARY upgrades them
 * all together.
 */
public enum UpgradeMode {
    ROLLING,
    ORDINARY,
    ;

    /**
     * The mode used when none is given.
     */
    public static UpgradeMode defaultVal() {
        return ROLLING;
    }

    /**
     * Values are the constant names; an unknown one throws IllegalArgumentException.
     */
    public static UpgradeMode fromValue(String value) {
        return valueOf(value);
    }
}
