/*
 * Spring Data JPA repository for per-zone unit quotas. Quotas are read by tenant and deleted in
 * bulk, either per tenant or per tenant and zone.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObTenantZoneUnitQuotaRepository extends JpaRepository<ObTenantZoneUnitQuotaEntity, Long> {

    /**
     * Deletes all quota rows of the listed tenants in one statement and returns how many were
     * removed.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObTenantZoneUnitQuotaEntity q WHERE q.tenantId IN :tenantIds")
    int deleteByTenantIdIn(Collection<Long> tenantIds);

    /**
     * Returns one row for each zone the tenant has a quota in, since tenant and zone are unique
     * together.
     */
    List<ObTenantZoneUnitQuotaEntity> findByTenantId(Long tenantId);

    /**
     * Given the unique constraint on tenant_id and zone_name, this removes at most one row and
     * returns 0 or 1.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObTenantZoneUnitQuotaEntity q WHERE q.tenantId = :tenantId AND q.zoneName = :zoneName")
    int deleteByTenantIdAndZoneName(Long tenantId, String zoneName);
}
