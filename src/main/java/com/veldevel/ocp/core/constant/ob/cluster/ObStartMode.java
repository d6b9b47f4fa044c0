package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * How servers of a cluster are started: normally, or read-only.
 */
public enum ObStartMode {
    NORMAL,
    READ_ONLY,
    ;

    /**
     * Matches the constant name. Null or an unknown value gives null, which callers take as a
     * normal start.
     */
    public static ObStartMode fromValue(String value) {
        for (ObStartMode mode : values()) {
            if (mode.name().equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
