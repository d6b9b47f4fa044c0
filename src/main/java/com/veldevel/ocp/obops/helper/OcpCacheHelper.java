package com.veldevel.ocp.obops.helper;

import org.springframework.stereotype.Component;

/**
 * Evicts the cached views of clusters and tenants when they change.
 */
@Component
public class OcpCacheHelper {
}
