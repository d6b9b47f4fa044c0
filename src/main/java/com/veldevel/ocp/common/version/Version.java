package com.veldevel.ocp.common.version;

import java.util.Arrays;
import lombok.Getter;

/**
 * A package version such as "4.2.1.0-100000012023": the dotted short version, then an optional
 * build number after "-". Versions compare by their numbers part by part (a missing part counts
 * as 0, so "4.2" equals "4.2.0"), then by build number (none counts as 0).
 */
public class Version implements Comparable<Version> {

    /**
     * The text as given.
     */
    @Getter
    private final String fullVersion;
    @Getter
    private final String shortVersion;
    @Getter
    private final long buildNumber;
    private final int[] numbers;

    /**
     * Throws IllegalArgumentException when a part of the short version or the build number is
     * not a number.
     */
    public Version(String version) {
        this.fullVersion = version;
        int dash = version.indexOf('-');
        this.shortVersion = dash < 0 ? version : version.substring(0, dash);
        this.buildNumber = dash < 0 ? 0L : Long.parseLong(version.substring(dash + 1));
        this.numbers = parseNumbers(shortVersion);
    }

    static int[] parseNumbers(String dotted) {
        return Arrays.stream(dotted.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    static int compareNumbers(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    @Override
    public int compareTo(Version other) {
        int result = compareNumbers(numbers, other.numbers);
        return result != 0 ? result : Long.compare(buildNumber, other.buildNumber);
    }
}
