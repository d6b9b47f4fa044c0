package com.veldevel.ocp.common.time;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/**
 * Converts database timestamps to OffsetDateTime in a given zone.
 */
public class OffsetDateTimeConverter {

    private final ZoneId zoneId;

    public OffsetDateTimeConverter(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Null gives null.
     */
    public OffsetDateTime fromTimestamp(Timestamp timestamp) {
        return timestamp == null ? null : OffsetDateTime.ofInstant(timestamp.toInstant(), zoneId);
    }
}
