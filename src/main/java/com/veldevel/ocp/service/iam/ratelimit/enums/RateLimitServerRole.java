/*
 * Holds two roles, leader and follower, for a rate-limit server instance.
 */
package com.veldevel.ocp.service.iam.ratelimit.enums;

public enum RateLimitServerRole {
    LEADER,
    FOLLOWER
}
