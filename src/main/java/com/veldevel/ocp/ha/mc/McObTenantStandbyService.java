/*
 * Forwards each call to the local tenant standby service. Where that service returns a tenant id,
 * it is wrapped in a key with this server's current cluster id. Overloads that take a cluster id
 * ignore it.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Standby tenants whose primary another management instance manages. With this server the only
 * instance every tenant is its own, so the calls run here and the keys name this instance.
 */
@Service
@RequiredArgsConstructor
public class McObTenantStandbyService {

    private final TenantStandbyService tenantStandbyService;
    private final OcpClusterManager ocpClusterManager;

    /**
     * The key of the standby's primary.
     */
    public McTenantKey checkRebuildStandbyTenantPreconditions(Long standbyTenantId) {
        // The precondition check runs locally, and only its returned tenant id is turned into a
        // key.
        return localKey(tenantStandbyService.checkRebuildStandbyTenantPreconditions(standbyTenantId));
    }

    /**
     * ocpClusterId is ignored; the check runs against this instance.
     */
    public McTenantKey checkRebuildStandbyTenantPreconditions(Long ocpClusterId, Long standbyTenantId) {
        return checkRebuildStandbyTenantPreconditions(standbyTenantId);
    }

    /**
     * Wraps the tenant id that the local creation check returns in a key of this instance.
     */
    public McTenantKey checkRebuildStandbyTenantCreationPreconditions(Long standbyClusterId, Long standbyTenantId) {
        return localKey(tenantStandbyService.checkRebuildStandbyTenantCreationPreconditions(standbyClusterId,
                standbyTenantId));
    }

    public TaskInstance createStandbyTenant(Long standbyClusterId, CreateStandbyTenantParam param) {
        return tenantStandbyService.createStandbyTenant(standbyClusterId, param);
    }

    /**
     * ocpClusterId is unused; the log sync check runs on the local tenant only.
     */
    public void verifyStandbyTenantLogSyncNormal(Long ocpClusterId, Long standbyTenantId) {
        tenantStandbyService.verifyStandbyTenantLogSyncNormal(standbyTenantId);
    }

    /**
     * Example: tenant 1001 with current cluster id 1 gives the key (1, 1001).
     */
    private McTenantKey localKey(Long tenantId) {
        return new McTenantKey(ocpClusterManager.getCurrentOcpClusterId(), tenantId);
    }
}
