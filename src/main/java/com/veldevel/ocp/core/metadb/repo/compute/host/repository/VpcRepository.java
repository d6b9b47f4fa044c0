/*
 * Finds VPCs by their unique name, or by id through JpaRepository.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface VpcRepository extends JpaRepository<VpcEntity, Long> {

    /**
     * Empty when no VPC has this name.
     */
    Optional<VpcEntity> findByName(String name);
}
