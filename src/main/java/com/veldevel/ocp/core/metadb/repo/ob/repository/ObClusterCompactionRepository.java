/*
 * Spring Data JPA repository for ObClusterCompactionEntity; its one finder is derived from the
 * method name.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObClusterCompactionRepository extends JpaRepository<ObClusterCompactionEntity, Long> {

    /**
     * Returns empty when no row matches. It fails if more than one row has the same cluster and
     * frozen version.
     */
    Optional<ObClusterCompactionEntity> findByClusterIdAndFrozenVersion(Long clusterId, Long frozenVersion);
}
