/*
 * Builds a fixed-window rate-limit policy whose window length is a free number of seconds, not a
 * preset. It turns that policy into a FixedWindowCounterEntry that counts requests against
 * fixedWindowLimit.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.util.AbstractCounterEntry;
import com.veldevel.ocp.service.iam.ratelimit.util.FixedWindowCounterEntry;

import lombok.Getter;

/**
 * At most fixedWindowLimit requests in each window of a configured number of seconds.
 */
@Getter
public class FixedConfigWindowPolicy extends AbstractPolicy {

    private final long fixedWindowSeconds;
    private final int fixedWindowLimit;

    public FixedConfigWindowPolicy(Long id, RateLimitObjectType objectType, String objectId, String resourceType,
            long fixedWindowSeconds, int fixedWindowLimit) {
        super(id, objectType, objectId, resourceType);
        this.fixedWindowSeconds = fixedWindowSeconds;
        this.fixedWindowLimit = fixedWindowLimit;
    }

    @Override
    public AbstractCounterEntry convertToCounterEntry() {
        // Math.toIntExact throws ArithmeticException when the seconds exceed the int range, so a
        // window above 2147483647 seconds cannot become a counter.
        return new FixedWindowCounterEntry(Math.toIntExact(fixedWindowSeconds), fixedWindowLimit);
    }
}
