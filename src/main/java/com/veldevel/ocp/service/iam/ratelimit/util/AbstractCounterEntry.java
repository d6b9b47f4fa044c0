/*
 * Declares the contract for one counter: take a permit, test expiry after a grace period, copy
 * settings from another counter.
 */
package com.veldevel.ocp.service.iam.ratelimit.util;

import com.veldevel.ocp.service.iam.ratelimit.result.RateLimitResult;

public abstract class AbstractCounterEntry {
    public abstract RateLimitResult acquire();

    public abstract boolean expired(int expireTimeSec);

    public abstract void copyProperties(AbstractCounterEntry policy);

}
