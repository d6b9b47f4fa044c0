package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The tenants of all management instances, as the leader records them. With this server the only
 * instance, they are the tenants of its own metadb.
 */
@Component
@RequiredArgsConstructor
public class McObTenantOperationManager {

    private final ObTenantRepository obTenantRepository;
    private final OcpClusterManager ocpClusterManager;

    /**
     * Null when the instance is not this one or the tenant is not recorded.
     */
    public McObTenant getMcObTenant(Long ocpClusterId, Long tenantId) {
        if (!isCurrent(ocpClusterId)) {
            return null;
        }
        return obTenantRepository.findById(tenantId).map(this::toMcObTenant).orElse(null);
    }

    public List<McObTenant> listAllMcObTenants() {
        return obTenantRepository.findAll().stream().map(this::toMcObTenant).collect(Collectors.toList());
    }

    /**
     * Records the service name the record carries (the tenant is one of this server's).
     */
    @Transactional
    public void saveMcObTenant(McObTenant mcObTenant) {
        updateServiceName(mcObTenant.getOcpClusterId(), mcObTenant.getTenantId(), mcObTenant.getServiceName(),
                mcObTenant.getServiceNameStatus());
    }

    @Transactional
    public void updateTenantRole(Long ocpClusterId, Long tenantId, TenantRole role) {
        if (isCurrent(ocpClusterId)) {
            obTenantRepository.updateRole(tenantId, role);
        }
    }

    @Transactional
    public void updateServiceName(Long ocpClusterId, Long tenantId, String serviceName, ServiceNameStatus status) {
        if (isCurrent(ocpClusterId)) {
            obTenantRepository.updateServiceName(tenantId, serviceName, status);
        }
    }

    private boolean isCurrent(Long ocpClusterId) {
        return ocpClusterManager.getCurrentOcpClusterId().equals(ocpClusterId);
    }

    private McObTenant toMcObTenant(ObTenantEntity entity) {
        Long current = ocpClusterManager.getCurrentOcpClusterId();
        ObTenantEntity primary = entity.getPrimaryTenant();
        return McObTenant.builder()
                .ocpClusterId(current)
                .tenantId(entity.getId())
                .obTenantId(entity.getObTenantId())
                .clusterName(entity.getObCluster().getName())
                .obClusterId(entity.getObCluster().getObClusterId())
                .tenantName(entity.getName())
                .mode(entity.getMode())
                .role(entity.getRole())
                .primaryTenantOcpClusterId(primary == null ? null : current)
                .primaryTenantId(primary == null ? null : primary.getId())
                .serviceName(entity.getServiceName())
                .serviceNameStatus(entity.getServiceNameStatus())
                .build();
    }

    /**
     * The tenant of this server's metadb in the cluster of that name; null when there is none.
     */
    public McObTenant getMcObTenant(String clusterName, Long tenantId) {
        return obTenantRepository.findById(tenantId)
                .filter(t -> t.getObCluster() != null && t.getObCluster().getName().equals(clusterName))
                .map(this::toMcObTenant).orElse(null);
    }

    private final TenantDaoManager tenantDaoManager;

    /**
     * The first tenant up the chain of primaries of a standby tenant; null for a tenant without a
     * primary.
     */
    public McObTenant findRootPrimaryTenant(String clusterName, Long tenantId) {
        return tenantDaoManager.findRootPrimaryTenant(tenantId).map(this::toMcObTenant).orElse(null);
    }

    /**
     * The root primary of the tenant and every tenant replicating from it.
     */
    public List<McObTenant> listAllTenantsInSameStandbyRelation(String clusterName, Long tenantId) {
        return tenantDaoManager.listAllTenantsInSameStandbyRelation(tenantId).stream().map(this::toMcObTenant)
                .collect(Collectors.toList());
    }

    /**
     * INVALID when a tenant outside the tenant's standby relation already holds the service name.
     */
    public ServiceNameStatus analyzeTenantServiceNameStatus(String clusterName, Long tenantId, TenantRole role,
            String serviceName) {
        return tenantDaoManager.analyzeTenantServiceNameStatus(tenantDaoManager.nullSafeGetTenant(tenantId),
                serviceName);
    }
}
