/*
 * Builds a fixed-window rate-limit policy whose window length is one of the FixedWindowLength
 * presets. It turns that policy into a FixedWindowCounterEntry that counts requests against
 * fixedWindowLimit in windows of that preset's seconds.
 */
package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.enums.FixedWindowLength;
import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.util.AbstractCounterEntry;
import com.veldevel.ocp.service.iam.ratelimit.util.FixedWindowCounterEntry;

import lombok.Getter;

/**
 * At most fixedWindowLimit requests in each window of one of the fixed lengths.
 */
@Getter
public class FixedWindowPolicy extends AbstractPolicy {

    private final FixedWindowLength fixedWindowLength;
    private final int fixedWindowLimit;

    public FixedWindowPolicy(Long id, RateLimitObjectType objectType, String objectId, String resourceType,
            FixedWindowLength fixedWindowLength, int fixedWindowLimit) {
        super(id, objectType, objectId, resourceType);
        this.fixedWindowLength = fixedWindowLength;
        this.fixedWindowLimit = fixedWindowLimit;
    }

    @Override
    public AbstractCounterEntry convertToCounterEntry() {
        // The counter's window is the preset's length in seconds, so changing a preset changes
        // every policy using it.
        return new FixedWindowCounterEntry(fixedWindowLength.getWindowLengthInSeconds(), fixedWindowLimit);
    }
}
