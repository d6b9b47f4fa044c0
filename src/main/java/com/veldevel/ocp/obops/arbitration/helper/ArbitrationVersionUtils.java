package com.veldevel.ocp.obops.arbitration.helper;

import com.veldevel.ocp.obsdk.util.ObSdkUtils;

/**
 * What each arbitration service version supports.
 */
public final class ArbitrationVersionUtils {

    /**
     * The first version that serves metrics on a monitor port.
     */
    private static final String MONITOR_PORT_MIN_VERSION = "4.2.1.0";

    private ArbitrationVersionUtils() {}

    public static boolean isMonitorPortSupported(String version) {
        return ObSdkUtils.versionAfter(version, MONITOR_PORT_MIN_VERSION)
                || ObSdkUtils.versionEqual(version, MONITOR_PORT_MIN_VERSION);
    }
}
