/*
 * Splits RPM file names into name, version, build, operating system and architecture with one
 * regular expression, and sorts the package into a file type by its name. parse does the matching,
 * and getVersion, getObVersion and getArchitecture all go through it, so they throw on names that
 * do not fit. isObRpmPackage runs the same match itself so that it can answer false instead of
 * throwing.
 */
package com.veldevel.ocp.core.util.rpm;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RPM file names of the form "name-version-build[.os].arch.rpm", e.g.
 * "server-4.2.1.0-100000012023.el7.x86_64.rpm": name "server", version "4.2.1.0", build
 * "100000012023", os "el7", architecture "x86_64". Other names throw IllegalArgumentException.
 */
public final class RpmParser {

    private static final Pattern RPM_NAME = Pattern.compile(
            "^(?<name>.+?)-(?<version>\\d+(?:\\.\\d+)*)-(?<build>[^.]+)(?:\\.(?<os>.+?))?"
                    + "\\.(?<arch>x86_64|aarch64|noarch)\\.rpm$");

    /**
     * Names that give the plain server install type; the match is exact and case-sensitive.
     */
    private static final List<String> SERVER_PACKAGE_NAMES = Arrays.asList("oceanbase", "oceanbase-ce",
            "oceanbase-standalone");

    private static final String STANDALONE_LIBS_PACKAGE_NAME = "oceanbase-standalone-libs";

    private RpmParser() {}

    /**
     * The type is null for any name not listed in typeOf, so callers must allow a null type.
     */
    public static RpmPackageInfo parse(String fileName) {
        Matcher matcher = RPM_NAME.matcher(fileName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not an rpm file name: " + fileName);
        }
        String name = matcher.group("name");
        return RpmPackageInfo.builder()
                .name(name)
                .version(matcher.group("version"))
                .buildNumber(matcher.group("build"))
                .operatingSystem(matcher.group("os"))
                .architecture(matcher.group("arch"))
                .type(typeOf(name))
                .build();
    }

    /**
     * "version-build", e.g. "4.2.1.0-100000012023".
     */
    public static Version getVersion(String fileName) {
        RpmPackageInfo info = parse(fileName);
        return new Version(info.getVersion() + "-" + info.getBuildNumber());
    }

    public static ObVersion getObVersion(String fileName) {
        RpmPackageInfo info = parse(fileName);
        return new ObVersion(info.getVersion() + "-" + info.getBuildNumber());
    }

    public static String getArchitecture(String fileName) {
        return parse(fileName).getArchitecture();
    }

    /**
     * Whether the file is a database server package (plain or AI).
     */
    public static boolean isObRpmPackage(String fileName) {
        // A name that does not fit returns false here rather than throwing as parse does; the
        // standalone libs package is also false.
        Matcher matcher = RPM_NAME.matcher(fileName);
        if (!matcher.matches()) {
            return false;
        }
        FileType type = typeOf(matcher.group("name"));
        return type == FileType.OB_SERVER_INSTALL_PACKAGE || type == FileType.OB_AI_SERVER_INSTALL_PACKAGE;
    }

    /**
     * The AI package name comes from RpmUtils, so both classes share that one constant.
     */
    private static FileType typeOf(String name) {
        if (SERVER_PACKAGE_NAMES.contains(name)) {
            return FileType.OB_SERVER_INSTALL_PACKAGE;
        }
        if (RpmUtils.AI_PACKAGE_NAME.equals(name)) {
            return FileType.OB_AI_SERVER_INSTALL_PACKAGE;
        }
        if (STANDALONE_LIBS_PACKAGE_NAME.equals(name)) {
            return FileType.OB_STANDALONE_LIBS_PACKAGE;
        }
        return null;
    }
}
