package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Version comparison and small checks shared by the cluster operations.
 *
 * <p>Versions are compared by their leading dotted numbers, segment by segment, a missing segment
 * counting as 0: "4.2" equals "4.2.0.0", and "4.2.1.0-100000" compares as "4.2.1.0". A version
 * without leading digits (or null) is unknown and satisfies no comparison.
 */
public final class ObSdkUtils {

    private static final Pattern LEADING_VERSION = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)*)");

    private ObSdkUtils() {
    }

    /**
     * Strictly later: versionAfter("4.2.1.0", "4.2.0.0") is true, versionAfter("4.2.0.0", "4.2.0.0")
     * is false.
     */
    public static boolean versionAfter(String version, String base) {
        Integer cmp = compare(version, base);
        return cmp != null && cmp > 0;
    }

    /**
     * Strictly earlier.
     */
    public static boolean versionBefore(String version, String base) {
        Integer cmp = compare(version, base);
        return cmp != null && cmp < 0;
    }

    public static boolean versionEqual(String version, String base) {
        Integer cmp = compare(version, base);
        return cmp != null && cmp == 0;
    }

    /**
     * In [min, max): at least min and before max.
     */
    public static boolean versionBetween(String version, String min, String max) {
        Integer cmpMin = compare(version, min);
        Integer cmpMax = compare(version, max);
        return cmpMin != null && cmpMax != null && cmpMin >= 0 && cmpMax < 0;
    }

    /**
     * Whether hosts of a cluster at this version get the cgroup environment prepared: the version
     * is at least the configured minimum.
     */
    public static boolean enableCGroupEnvTask(String obVersion, String minObVersion) {
        Integer cmp = compare(obVersion, minObVersion);
        return cmp != null && cmp >= 0;
    }

    /**
     * A server takes requests once the cluster reports it ACTIVE.
     */
    public static boolean isServerActive(ObServer obServer) {
        return obServer != null && StringUtils.equalsIgnoreCase("ACTIVE", obServer.getStatus());
    }

    /**
     * Null when either side is no version.
     */
    private static Integer compare(String version, String base) {
        int[] left = parse(version);
        int[] right = parse(base);
        if (left == null || right == null) {
            return null;
        }
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            int l = i < left.length ? left[i] : 0;
            int r = i < right.length ? right[i] : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static int[] parse(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = LEADING_VERSION.matcher(version);
        if (!matcher.find()) {
            return null;
        }
        return Arrays.stream(matcher.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
    }
}
