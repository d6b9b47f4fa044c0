/*
 * Reads organizations by a set of ids, by a single id or by name.
 */
package com.veldevel.ocp.core.metadb.repo.organization.repository;

import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationRepository extends JpaRepository<OrganizationEntity, Long> {

    /**
     * Ids with no row are left out, and the result has no set order.
     */
    List<OrganizationEntity> findOrganizationEntitiesByIdIn(Collection<Long> ids);

    /**
     * Gives the same result as findById, through a derived query.
     */
    Optional<OrganizationEntity> findOrganizationEntityById(Long id);

    Optional<OrganizationEntity> findByName(String name);
}
