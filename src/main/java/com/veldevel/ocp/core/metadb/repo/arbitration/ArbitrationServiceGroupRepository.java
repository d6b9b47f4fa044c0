/*
 * Spring Data JPA access to arbitration service groups, plus a bulk version update.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ArbitrationServiceGroupRepository extends JpaRepository<ArbitrationServiceGroupEntity, Long> {

    /**
     * Runs as JPQL and returns nothing, so a missing id fails silently and loaded group entities
     * keep their old version.
     */
    @Transactional
    @Modifying
    @Query("update ArbitrationServiceGroupEntity g set g.version = :version where g.id = :id")
    void updateArbitrationGroupVersion(Long id, String version);
}
