package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * ROLLING restarts zones one at a time; FORCE restarts them all at once.
 */
public enum RestartMode {
    ROLLING,
    FORCE,
}
