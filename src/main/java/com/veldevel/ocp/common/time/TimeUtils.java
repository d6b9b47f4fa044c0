package com.veldevel.ocp.common.time;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Conversions to java.time values in the system time zone. The methods taking an object map
 * null to null.
 */
public final class TimeUtils {

    private TimeUtils() {}

    public static OffsetDateTime ofEpochSecond(long epochSecond) {
        return OffsetDateTime.ofInstant(Instant.ofEpochSecond(epochSecond), ZoneId.systemDefault());
    }

    /**
     * For a point in time held as a Date (or a java.sql.Timestamp).
     */
    public static ZonedDateTime zoneDateTime(Date date) {
        return date == null ? null : ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    /**
     * For ISO-8601 text with an offset, such as "2024-05-01T10:00:00+08:00".
     */
    public static ZonedDateTime zonedDateTime(String isoDateTime) {
        OffsetDateTime time = offsetDateTime(isoDateTime);
        return time == null ? null : time.atZoneSameInstant(ZoneId.systemDefault());
    }

    /**
     * For ISO-8601 text with an offset; the offset is kept.
     */
    public static OffsetDateTime offsetDateTime(String isoDateTime) {
        return isoDateTime == null ? null : OffsetDateTime.parse(isoDateTime);
    }
}
