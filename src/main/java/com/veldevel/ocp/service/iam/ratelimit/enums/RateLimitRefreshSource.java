/*
 * Holds two constants that tell a refresh started by an inner task apart from one that comes from
 * an API.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

public enum RateLimitRefreshSource {
    INNER_TASK,
    FROM_API
}
