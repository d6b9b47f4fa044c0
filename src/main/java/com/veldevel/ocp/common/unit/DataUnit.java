package com.veldevel.ocp.common.unit;

import java.util.Locale;
import lombok.Getter;

/**
 * Binary data units: 1K = 1024 bytes.
 */
@Getter
public enum DataUnit {
    BYTES("B", 1L),
    KILOBYTES("K", 1L << 10),
    MEGABYTES("M", 1L << 20),
    GIGABYTES("G", 1L << 30),
    TERABYTES("T", 1L << 40),
    PETABYTES("P", 1L << 50);

    private final String suffix;
    private final long bytes;

    DataUnit(String suffix, long bytes) {
        this.suffix = suffix;
        this.bytes = bytes;
    }

    /**
     * Any case, with or without a trailing "B": "G", "g", "GB" and "gb" all give GIGABYTES, "B"
     * gives BYTES. An unknown suffix throws IllegalArgumentException.
     */
    public static DataUnit fromSuffix(String suffix) {
        String s = suffix.trim().toUpperCase(Locale.ROOT);
        if (s.length() == 2 && s.endsWith("B")) {
            s = s.substring(0, 1);
        }
        for (DataUnit unit : values()) {
            if (unit.suffix.equals(s)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("Unknown data unit suffix '" + suffix + "'");
    }
}
