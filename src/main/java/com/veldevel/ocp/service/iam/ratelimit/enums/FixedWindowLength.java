/*
 * Maps a fixed rate-limit window length to one of four supported sizes, each stored as an amount
 * plus a TimeUnit. A caller resolves a window either from a total in seconds or from an amount and
 * unit pair. Both lookups scan the constants in declaration order. When nothing matches, they log
 * a warning and throw the core IllegalArgumentException with the unsupported-window error code.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum FixedWindowLength {
    TEN_SECONDS(10L, TimeUnit.SECONDS),
    ONE_MINUTE(1L, TimeUnit.MINUTES),
    ONE_HOUR(1L, TimeUnit.HOURS),
    ONE_DAY(1L, TimeUnit.DAYS);

    @Getter
    private final long value;
    @Getter
    private final TimeUnit timeUnit;

    FixedWindowLength(long value, TimeUnit timeUnit) {
        this.value = value;
        this.timeUnit = timeUnit;
    }

    /**
     * Converts through TimeUnit: ONE_HOUR gives 3600 and ONE_DAY gives 86400, the largest value,
     * which fits easily in the int cast.
     */
    public int getWindowLengthInSeconds() {
        return (int) timeUnit.toSeconds(value);
    }

    /**
     * Matches on total seconds only, so of(60) returns ONE_MINUTE, while 61 or 0 falls through to
     * the warning and the exception.
     */
    public static FixedWindowLength of(long windowLength) {
        for (FixedWindowLength fixedWindowLength : values()) {
            if (windowLength == fixedWindowLength.getWindowLengthInSeconds()) {
                return fixedWindowLength;
            }
        }
        log.warn("unsupported fixed window length,window length:{}", windowLength);
        throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_FIXED_WINDOW_UNSUPPORTED,
                new Object[] {"", 0, windowLength});
    }

    /**
     * Requires the unit and the amount to match exactly, with no unit conversion, so of(60,
     * SECONDS) is rejected even though it lasts as long as ONE_MINUTE.
     */
    public static FixedWindowLength of(long value, TimeUnit timeUnit) {
        if (timeUnit == null) {
            throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_FIXED_WINDOW_UNSUPPORTED,
                    new Object[] {timeUnit, value, 0});
        }
        for (FixedWindowLength fixedWindowLength : values()) {
            if (timeUnit.equals(fixedWindowLength.timeUnit) && value == fixedWindowLength.value) {
                return fixedWindowLength;
            }
        }
        log.warn("unsupported fixed window length,timeUnit:{}, value:{}", timeUnit, value);
        throw new IllegalArgumentException(ErrorCodes.IAM_RATE_LIMIT_FIXED_WINDOW_UNSUPPORTED,
                new Object[] {timeUnit, value, 0});
    }
}
