package com.veldevel.ocp.common.unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of data, held in bytes.
 */
public final class DataSize {

    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*$");

    private final long bytes;

    private DataSize(long bytes) {
        this.bytes = bytes;
    }

    public static DataSize ofBytes(long bytes) {
        return new DataSize(bytes);
    }

    public static DataSize of(long amount, DataUnit unit) {
        return new DataSize(Math.multiplyExact(amount, unit.getBytes()));
    }

    /**
     * Reads texts such as "10G", "1.5GB", "512m" or "1024" (no suffix means bytes). A fraction of
     * a byte is dropped. Anything else throws IllegalArgumentException.
     */
    public static DataSize parse(String text) {
        Matcher matcher = PATTERN.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not a valid data size");
        }
        String suffix = matcher.group(2);
        DataUnit unit = suffix.isEmpty() ? DataUnit.BYTES : DataUnit.fromSuffix(suffix);
        BigDecimal bytes = new BigDecimal(matcher.group(1)).multiply(BigDecimal.valueOf(unit.getBytes()));
        return new DataSize(bytes.setScale(0, RoundingMode.DOWN).longValueExact());
    }

    public long toBytes() {
        return bytes;
    }

    /**
     * Whole gigabytes, rounded down.
     */
    public long toGigabytes() {
        return bytes / DataUnit.GIGABYTES.getBytes();
    }

    /**
     * In the largest unit that keeps the number at 1 or more, with up to two decimals: 1536
     * bytes give "1.5KB", 0 gives "0B".
     */
    public String displayByBinaryUnit() {
        DataUnit[] units = DataUnit.values();
        DataUnit unit = DataUnit.BYTES;
        for (int i = units.length - 1; i >= 0; i--) {
            if (Math.abs(bytes) >= units[i].getBytes()) {
                unit = units[i];
                break;
            }
        }
        BigDecimal amount = BigDecimal.valueOf(bytes)
                .divide(BigDecimal.valueOf(unit.getBytes()), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        String suffix = unit == DataUnit.BYTES ? "B" : unit.getSuffix() + "B";
        return amount.toPlainString() + suffix;
    }
}
