package com.veldevel.ocp.obops.helper;

import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Evicts the cached views of clusters and tenants when they change.
 */
@Slf4j
@Component
public class OcpCacheHelper {

    @Autowired
    private CachedQueryHelper cachedQueryHelper;

    /**
     * The zones, servers, units or tenants of the cluster changed (tenantId, when given, names the
     * tenant).
     */
    public void clusterResourceChanged(Long clusterId, Long tenantId) {
        log.info("Resources of cluster {} changed, tenantId={}", clusterId, tenantId);
        cachedQueryHelper.invalidateAll();
    }
}
