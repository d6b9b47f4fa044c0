/*
 * Spring Data JPA CRUD for arbitration startup parameters, keyed by Long id.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ArbitrationParameterRepository extends JpaRepository<ArbitrationParameterEntity, Long> {
}
