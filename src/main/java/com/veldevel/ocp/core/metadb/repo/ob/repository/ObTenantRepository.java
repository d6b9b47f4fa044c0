/*
 * Spring Data JPA repository for tenants. Derived finders follow the obCluster and primaryTenant
 * associations by property path. The update and delete methods are bulk JPQL statements that run
 * in a transaction, return row counts and leave tenants already loaded in the session with stale
 * values.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.tenant.ServiceNameStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObTenantRepository extends JpaRepository<ObTenantEntity, Long> {

    /**
     * The name resolves to the path obCluster.id, the cluster's id, because the entity field is
     * obCluster.
     */
    List<ObTenantEntity> findByObClusterId(Long clusterId);

    Optional<ObTenantEntity> findByObClusterIdAndName(Long clusterId, String name);

    /**
     * Resolves to primaryTenant.id, so it returns the tenants that point at any of the given
     * primaries.
     */
    List<ObTenantEntity> findByPrimaryTenantIdIn(Collection<Long> primaryTenantIds);

    /**
     * Joins to the cluster and matches its name, so tenants from several clusters with that name
     * can be returned together.
     */
    List<ObTenantEntity> findByObClusterNameAndServiceName(String clusterName, String serviceName);

    /**
     * Sets one status on all listed tenants in a single statement.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObTenantEntity t SET t.status = :status WHERE t.id IN :ids")
    int updateStatusByIdIn(Collection<Long> ids, TenantStatus status);

    @Transactional
    @Modifying
    @Query("UPDATE ObTenantEntity t SET t.arbitrationStatus = :arbitrationStatus WHERE t.id IN :ids")
    int updateArbitrationStatusByIdIn(Collection<Long> ids, TenantArbitrationStatus arbitrationStatus);

    @Transactional
    @Modifying
    @Query("UPDATE ObTenantEntity t SET t.role = :role WHERE t.id = :id")
    int updateRole(Long id, TenantRole role);

    @Transactional
    @Modifying
    @Query("UPDATE ObTenantEntity t SET t.serviceName = :serviceName, t.serviceNameStatus = :serviceNameStatus"
            + " WHERE t.id = :id")
    int updateServiceName(Long id, String serviceName, ServiceNameStatus serviceNameStatus);

    /**
     * Nulls primary_tenant_id on every tenant that points at one of the given tenants. The given
     * tenants themselves are not changed.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObTenantEntity t SET t.primaryTenant = NULL WHERE t.primaryTenant.id IN :primaryTenantIds")
    int clearPrimaryTenant(Collection<Long> primaryTenantIds);

    /**
     * Bulk delete of all the cluster's tenant rows, without loading them.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObTenantEntity t WHERE t.obCluster.id = :clusterId")
    int deleteByClusterId(Long clusterId);
}
