/*
 * Outcome of one rate-limit check, normally built through the three factory methods below.
 */
package com.veldevel.ocp.service.iam.ratelimit.result;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RateLimitResult {
    // whether hit policies
    private boolean hitPolicies;
    // whether authorized
    private boolean authorized;
    private int remaining;
    private int reset;
    private int limit;

    /**
     * A matched policy that allows the request sets both flags true.
     */
    public static RateLimitResult successfulResult(int remaining, int reset, int limit) {
        return new RateLimitResult(true, true, remaining, reset, limit);
    }

    /**
     * A matched policy that denies the request sets hitPolicies true and authorized false.
     */
    public static RateLimitResult unSuccessfulResult(int remaining, int reset, int limit) {
        return new RateLimitResult(true, false, remaining, reset, limit);
    }

    /**
     * No policy applies, so the request is allowed and remaining, reset and limit are all zero;
     * those counters mean nothing unless hitPolicies is true.
     */
    public static RateLimitResult noRestrictionResult() {
        return new RateLimitResult(false, true, 0, 0, 0);
    }
}
