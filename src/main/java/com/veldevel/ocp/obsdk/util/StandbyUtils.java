package com.veldevel.ocp.obsdk.util;

/**
 * Version rules of primary/standby features.
 */
public final class StandbyUtils {

    /**
     * First version that reports replay positions of each log stream on each server.
     */
    private static final String POSITION_DELAY_METRIC_MIN_VERSION = "4.2.1.0";

    private StandbyUtils() {
    }

    public static boolean versionSupportStandbyPositionDelayMetric(String obVersion) {
        return ObSdkUtils.versionAfter(obVersion, POSITION_DELAY_METRIC_MIN_VERSION)
                || ObSdkUtils.versionEqual(obVersion, POSITION_DELAY_METRIC_MIN_VERSION);
    }
}
