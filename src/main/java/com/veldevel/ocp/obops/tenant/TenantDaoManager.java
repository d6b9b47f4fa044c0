package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes the tenant rows in the metadb. The nullSafe lookups throw NotFoundException
 * instead of returning nothing.
 */
@Slf4j
@Component
public class TenantDaoManager {

    private static final String SYS_TENANT_NAME = "sys";

    @Autowired
    private ObTenantRepository obTenantRepository;
    @Autowired
    private ObTenantOverviewRepository obTenantOverviewRepository;
    @Autowired
    private ObTenantZoneUnitQuotaRepository obTenantZoneUnitQuotaRepository;
    @Autowired
    private ObClusterRepository obClusterRepository;

    public List<ObTenantEntity> listAllTenant() {
        return obTenantRepository.findAll();
    }

    public List<ObTenantOverview> listAllTenantOverview() {
        return obTenantOverviewRepository.findAll();
    }

    public List<ObTenantEntity> listTenant(Long clusterId) {
        return obTenantRepository.findByObClusterId(clusterId);
    }

    /**
     * Empty when the cluster does not exist, otherwise its tenants (maybe none).
     */
    public Optional<List<ObTenantEntity>> listTenantOptional(Long clusterId) {
        if (!obClusterRepository.existsById(clusterId)) {
            return Optional.empty();
        }
        return Optional.of(listTenant(clusterId));
    }

    public Optional<ObTenantEntity> getTenant(Long tenantId) {
        return obTenantRepository.findById(tenantId);
    }

    /**
     * A missing tenant raises NotFoundException (COMMON_NOT_FOUND).
     */
    public ObTenantEntity nullSafeGetTenant(Long tenantId) {
        return obTenantRepository.findById(tenantId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ObTenant", tenantId));
    }

    /**
     * A missing tenant raises NotFoundException (OB_TENANT_NAME_NOT_FOUND).
     */
    public ObTenantEntity nullSafeGetTenant(Long clusterId, String tenantName) {
        return obTenantRepository.findByObClusterIdAndName(clusterId, tenantName).orElseThrow(
                () -> new NotFoundException(ErrorCodes.OB_TENANT_NAME_NOT_FOUND, clusterId, tenantName));
    }

    public ObTenantEntity getSysTenant(Long clusterId) {
        return nullSafeGetTenant(clusterId, SYS_TENANT_NAME);
    }

    /**
     * The overview of the tenant; a missing one raises NotFoundException (COMMON_NOT_FOUND).
     */
    public ObTenantOverview nullSafeGetById(Long tenantId) {
        return obTenantOverviewRepository.findById(tenantId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "ObTenant", tenantId));
    }

    /**
     * The first tenant up the chain of primaries of a standby tenant; empty for a tenant without a
     * primary.
     */
    public Optional<ObTenantEntity> findRootPrimaryTenant(Long tenantId) {
        ObTenantEntity primary = nullSafeGetTenant(tenantId).getPrimaryTenant();
        if (primary == null) {
            return Optional.empty();
        }
        while (primary.getPrimaryTenant() != null) {
            primary = primary.getPrimaryTenant();
        }
        return Optional.of(primary);
    }

    /**
     * The root primary of the tenant (the tenant itself when it has no primary) and every tenant
     * replicating from it, directly or through another standby.
     */
    public List<ObTenantEntity> listAllTenantsInSameStandbyRelation(Long tenantId) {
        ObTenantEntity root = findRootPrimaryTenant(tenantId).orElseGet(() -> nullSafeGetTenant(tenantId));
        List<ObTenantEntity> tenants = new ArrayList<>();
        List<ObTenantEntity> level = List.of(root);
        while (!level.isEmpty()) {
            tenants.addAll(level);
            level = obTenantRepository.findByPrimaryTenantIdIn(
                    level.stream().map(ObTenantEntity::getId).collect(Collectors.toList()));
        }
        return tenants;
    }

    /**
     * INVALID when a tenant outside the standby relation of this tenant, in a cluster of the same
     * name, already holds the service name with VALID status; otherwise VALID.
     */
    public ServiceNameStatus analyzeTenantServiceNameStatus(ObTenantEntity tenant, String serviceName) {
        Set<Long> relation = listAllTenantsInSameStandbyRelation(tenant.getId()).stream()
                .map(ObTenantEntity::getId)
                .collect(Collectors.toSet());
        boolean conflict = obTenantRepository
                .findByObClusterNameAndServiceName(tenant.getObCluster().getName(), serviceName).stream()
                .filter(other -> !relation.contains(other.getId()))
                .anyMatch(other -> ServiceNameStatus.VALID.equals(other.getServiceNameStatus())
                        && StringUtils.equals(other.getServiceName(), serviceName));
        return conflict ? ServiceNameStatus.INVALID : ServiceNameStatus.VALID;
    }

    public void saveTenant(ObTenantEntity tenant) {
        obTenantRepository.saveAndFlush(tenant);
    }

    public void updateStatus(Long tenantId, TenantStatus status) {
        obTenantRepository.updateStatusByIdIn(List.of(tenantId), status);
    }

    public void batchUpdateTenantStatus(Collection<Long> tenantIds, TenantStatus status) {
        obTenantRepository.updateStatusByIdIn(tenantIds, status);
    }

    public void updateRole(Long tenantId, TenantRole role) {
        obTenantRepository.updateRole(tenantId, role);
    }

    public void updateArbitrationStatus(Collection<Long> tenantIds, TenantArbitrationStatus status) {
        obTenantRepository.updateArbitrationStatusByIdIn(tenantIds, status);
    }

    /**
     * Sets both the service name and its status; null clears them.
     */
    public void updateServiceName(Long tenantId, String serviceName, ServiceNameStatus status) {
        obTenantRepository.updateServiceName(tenantId, serviceName, status);
    }

    /**
     * Deletes the tenant with its unit quotas; its standby tenants are left without a primary. A
     * missing tenant is a no-op.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteTenant(Long tenantId) {
        obTenantZoneUnitQuotaRepository.deleteByTenantIdIn(List.of(tenantId));
        obTenantRepository.clearPrimaryTenant(List.of(tenantId));
        obTenantRepository.deleteById(tenantId);
    }
}
