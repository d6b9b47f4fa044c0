package com.veldevel.ocp.obops.tenant.event;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;

import lombok.Value;

/**
 * The service name of a tenant was set (or cleared, with a null name and status).
 */
@Value
public class UpdateServiceNameEvent {
    ObTenantEntity tenant;
    String serviceName;
    ServiceNameStatus serviceNameStatus;
}
