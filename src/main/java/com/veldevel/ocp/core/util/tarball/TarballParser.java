/*
 * Reads the version and build number from a tarball file name using a single regular expression,
 * and throws IllegalArgumentException on any other name.
 */
package com.veldevel.ocp.core.util.tarball;

import com.veldevel.ocp.common.version.Version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads tarball file names of the form "name-version-build[.anything].tar.gz", e.g.
 * "ocp-agent-4.2.1-20231025.x86_64.tar.gz". Other names throw IllegalArgumentException.
 */
public final class TarballParser {

    /**
     * For "ocp-agent-4.2.1-20231025.x86_64.tar.gz", the lazy name grows to "ocp-agent", the
     * version is "4.2.1" and the digits-only build is "20231025". The optional lazy suffix takes
     * ".x86_64".
     */
    private static final Pattern TARBALL_NAME =
            Pattern.compile("^(?<name>.+?)-(?<version>\\d+(?:\\.\\d+)*)-(?<build>\\d+)(?:\\..+?)?\\.tar\\.gz$");

    private TarballParser() {}

    /**
     * "version-build", e.g. "4.2.1-20231025".
     */
    public static Version getVersion(String fileName) {
        Matcher matcher = TARBALL_NAME.matcher(fileName);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("not a tarball file name: " + fileName);
        }
        return new Version(matcher.group("version") + "-" + matcher.group("build"));
    }
}
