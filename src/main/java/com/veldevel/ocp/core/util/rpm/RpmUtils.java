package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.List;

/**
 * Names and lookups around the database server packages.
 */
public final class RpmUtils {

    static final String AI_PACKAGE_NAME = "oceanbase-ai";

    private static final String DEFAULT_OS = "el7";

    private RpmUtils() {}

    public static String getAiPackageName() {
        return AI_PACKAGE_NAME;
    }

    /**
     * The operating system of packages whose file name names none.
     */
    public static String getDefaultOs() {
        return DEFAULT_OS;
    }

    /**
     * The first database server package of the version: the whole version when it has a build
     * number ("4.2.1.0-100000012023"), else the short version; null when none matches.
     */
    public static String findObRpm(List<String> rpmNames, String obVersion) {
        ObVersion wanted = new ObVersion(obVersion);
        boolean withBuild = obVersion.contains("-");
        for (String rpmName : rpmNames) {
            if (!RpmParser.isObRpmPackage(rpmName)) {
                continue;
            }
            ObVersion version = RpmParser.getObVersion(rpmName);
            boolean matches = withBuild ? version.compareTo(wanted) == 0 : version.equalsIgnoreBuildNumber(wanted);
            if (matches) {
                return rpmName;
            }
        }
        return null;
    }
}
