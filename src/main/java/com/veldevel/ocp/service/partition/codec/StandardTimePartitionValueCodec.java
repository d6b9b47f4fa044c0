/*
 * Converts an Instant to a long partition value and back. EPOCH_SECONDS keeps whole seconds and
 * drops nanoseconds. EPOCH_MICROSECONDS keeps microseconds.
 */
package com.veldevel.ocp.service.partition.codec;

import java.time.Instant;

public enum StandardTimePartitionValueCodec implements TimePartitionValueCodec {

    EPOCH_SECONDS {
        @Override
        public long encode(final Instant instant) {
            return instant.getEpochSecond();
        }

        @Override
        public Instant decode(final long value) {
            return Instant.ofEpochSecond(value);
        }
    },

    EPOCH_MICROSECONDS {
        @Override
        public long encode(final Instant instant) {
            // Nanoseconds below one microsecond are truncated. multiplyExact and addExact throw
            // ArithmeticException instead of wrapping when the microsecond count exceeds the long
            // range.
            return Math.addExact(Math.multiplyExact(instant.getEpochSecond(), MICROSECONDS_PER_SECOND),
                    instant.getNano() / NANOSECONDS_PER_MICROSECOND);
        }

        @Override
        public Instant decode(final long value) {
            // floorDiv and floorMod keep the microsecond part non-negative for instants before the
            // epoch. For example, -1 decodes to second -1 plus 999999 microseconds, one
            // microsecond before the epoch.
            long seconds = Math.floorDiv(value, MICROSECONDS_PER_SECOND);
            long microseconds = Math.floorMod(value, MICROSECONDS_PER_SECOND);
            return Instant.ofEpochSecond(seconds, microseconds * NANOSECONDS_PER_MICROSECOND);
        }
    };

    private static final long MICROSECONDS_PER_SECOND = 1_000_000L;

    private static final long NANOSECONDS_PER_MICROSECOND = 1_000L;
}
