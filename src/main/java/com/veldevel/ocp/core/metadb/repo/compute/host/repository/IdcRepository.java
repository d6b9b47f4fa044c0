/*
 * Finds data centers by their unique name, or by id through JpaRepository.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IdcRepository extends JpaRepository<IdcEntity, Long> {

    /**
     * Empty when no data center has this name.
     */
    Optional<IdcEntity> findByName(String name);
}
