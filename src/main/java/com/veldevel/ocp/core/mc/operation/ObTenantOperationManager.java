/*
 * Reads a tenant row by id and writes its service name and role through the repository inside
 * transactions. It also reads a tenant's primary zone from TenantDaoManager, looked up by cluster
 * id and tenant name.
 */
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tenants a management instance records in its metadb; here this server's.
 */
@Component
@RequiredArgsConstructor
public class ObTenantOperationManager {

    private final ObTenantRepository obTenantRepository;
    private final TenantDaoManager tenantDaoManager;

    public ObTenantEntity getObTenant(Long tenantId) {
        Optional<ObTenantEntity> tenant = obTenantRepository.findById(tenantId);
        // Given the presence check, the entity kind and the id; the get() that follows needs the
        // tenant to be present.
        ExceptionUtils.notFound(tenant.isPresent(), "tenant", tenantId);
        return tenant.get();
    }

    @Transactional
    public void updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status) {
        // Writes through the repository with no check here that the tenant exists or that the name
        // is free.
        obTenantRepository.updateServiceName(tenantId, serviceName, status);
    }

    @Transactional
    public void updateTenantRole(Long tenantId, TenantRole role) {
        obTenantRepository.updateRole(tenantId, role);
    }

    public String getObTenantPrimaryZone(Long clusterId, String tenantName) {
        // Looked up by cluster id and tenant name rather than tenant id, using TenantDaoManager's
        // null-safe getter.
        return tenantDaoManager.nullSafeGetTenant(clusterId, tenantName).getPrimaryZone();
    }
}
