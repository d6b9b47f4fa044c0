/*
 * Finds regions by their unique name, or by id through JpaRepository.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface RegionRepository extends JpaRepository<RegionEntity, Long> {

    /**
     * Empty when no region has this name.
     */
    Optional<RegionEntity> findByName(String name);
}
