package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Accessors on a tenant that a management instance manages, connected through that instance; here
 * always this server.
 */
@Component
@RequiredArgsConstructor
public class McObTenantAccessorFactory {

    private final ObAccessorFactory obAccessorFactory;

    public ObAccessor createObAccessor(Long ocpClusterId, Long tenantId) {
        return obAccessorFactory.createObAccessor(tenantId);
    }

    public ObAccessor createObAccessor(String clusterName, Long tenantId) {
        return obAccessorFactory.createObAccessor(tenantId);
    }
}
