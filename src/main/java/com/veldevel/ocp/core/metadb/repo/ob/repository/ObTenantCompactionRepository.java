/*
 * Spring Data JPA repository for tenant compaction rows.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantCompactionEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObTenantCompactionRepository extends JpaRepository<ObTenantCompactionEntity, Long> {

    /**
     * tenantId is unique, so this returns at most one row, or empty when nothing has been stored
     * for the tenant.
     */
    Optional<ObTenantCompactionEntity> findByTenantId(Long tenantId);
}
