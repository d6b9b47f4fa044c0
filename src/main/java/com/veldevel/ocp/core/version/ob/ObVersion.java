package com.veldevel.ocp.core.version.ob;

import com.veldevel.ocp.common.version.Version;

/**
 * A database server version such as "4.2.1.0-100000012023": short version, then the build number.
 * It orders as Version does.
 */
public class ObVersion extends Version {

    public ObVersion(String version) {
        super(version);
    }

    /**
     * From the build version a server reports, e.g. "4.2.1.0_100000012023101717-abc(Oct 17 2023)":
     * the short version before "_", the build number the digits after it.
     */
    public static ObVersion fromBuildVersion(String buildVersion) {
        int underscore = buildVersion.indexOf('_');
        if (underscore < 0) {
            return new ObVersion(buildVersion.trim());
        }
        String shortVersion = buildVersion.substring(0, underscore);
        String rest = buildVersion.substring(underscore + 1);
        int end = 0;
        while (end < rest.length() && Character.isDigit(rest.charAt(end))) {
            end++;
        }
        return end == 0 ? new ObVersion(shortVersion) : new ObVersion(shortVersion + "-" + rest.substring(0, end));
    }

    /**
     * Compares only the first two parts: "4.2.1.0" and "4.2.5.0" give 0, "4.3" against "4.2.9" a
     * positive number.
     */
    public static int compareMajorAndMinerVersion(ObVersion a, ObVersion b) {
        return compareMajorAndMinerVersion(a.getShortVersion(), b.getShortVersion());
    }

    public static int compareMajorAndMinerVersion(String a, String b) {
        int[] x = majorAndMinor(a);
        int[] y = majorAndMinor(b);
        return x[0] != y[0] ? Integer.compare(x[0], y[0]) : Integer.compare(x[1], y[1]);
    }

    public boolean equalsIgnoreBuildNumber(ObVersion other) {
        return new Version(getShortVersion()).compareTo(new Version(other.getShortVersion())) == 0;
    }

    private static int[] majorAndMinor(String version) {
        String[] parts = version.trim().split("[.-]");
        return new int[] {Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0};
    }

    /**
     * The full version, e.g. "4.2.1.0-100000012023".
     */
    @Override
    public String toString() {
        return getFullVersion();
    }
}
