/*
 * Finds machine types by their unique name, or by id through JpaRepository.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HostTypeRepository extends JpaRepository<HostTypeEntity, Long> {

    /**
     * Empty when no type carries the name.
     */
    Optional<HostTypeEntity> findByName(String name);
}
