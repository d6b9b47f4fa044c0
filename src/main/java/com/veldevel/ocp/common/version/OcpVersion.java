package com.veldevel.ocp.common.version;

/**
 * A product version such as "4.3.4". A build suffix after "-" is ignored, so "4.3.4-20240101"
 * equals "4.3.4"; missing parts count as 0.
 */
public final class OcpVersion implements Comparable<OcpVersion> {

    private final int[] numbers;

    private OcpVersion(int[] numbers) {
        this.numbers = numbers;
    }

    /**
     * Throws IllegalArgumentException when a part is not a number.
     */
    public static OcpVersion parse(String version) {
        int dash = version.indexOf('-');
        return new OcpVersion(Version.parseNumbers(dash < 0 ? version : version.substring(0, dash)));
    }

    @Override
    public int compareTo(OcpVersion other) {
        return Version.compareNumbers(numbers, other.numbers);
    }
}
