package com.veldevel.ocp.core.cache.event;

import org.springframework.stereotype.Component;

/**
 * Stand-in: callers only obtain this bean and publish nothing through it, so it has no methods.
 * The cache it would notify (CachedQueryHelper) expires its entries by itself.
 */
@Component
public class CacheEventPublisher {
}
