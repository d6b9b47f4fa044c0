package com.veldevel.ocp.service.iam.ratelimit.service;

import com.veldevel.ocp.service.iam.ratelimit.enums.RateLimitObjectType;
import com.veldevel.ocp.service.iam.ratelimit.util.AbstractCounterEntry;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A rate-limit policy on one object (user, client ip, ...) for one resource; it makes the counter
 * entry that enforces it.
 */
@Getter
@AllArgsConstructor
public abstract class AbstractPolicy {

    private final Long id;
    private final RateLimitObjectType objectType;
    private final String objectId;
    private final String resourceType;

    public abstract AbstractCounterEntry convertToCounterEntry();
}
