/*
 * Finds roles of one organization, or a single role by name.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoleRepository extends JpaRepository<RoleEntity, Long> {

    List<RoleEntity> findAllByOrganizationId(Long organizationId);

    /**
     * Fails when several roles share the name.
     */
    Optional<RoleEntity> findByName(String name);
}
