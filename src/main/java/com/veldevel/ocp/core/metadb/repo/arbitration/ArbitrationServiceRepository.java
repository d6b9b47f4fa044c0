/*
 * Spring Data JPA access to arbitration services, looked up by ids or by group.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ArbitrationServiceRepository extends JpaRepository<ArbitrationServiceEntity, Long> {

    /**
     * Also loads the clusters using each service.
     */
    @EntityGraph(attributePaths = "clusters")
    List<ArbitrationServiceEntity> findAllByIdIn(Collection<Long> ids);

    /**
     * The derived query follows the arbitrationServiceGroup relation to its id, and the clusters
     * stay lazy.
     */
    List<ArbitrationServiceEntity> findAllByArbitrationServiceGroupId(Long groupId);
}
