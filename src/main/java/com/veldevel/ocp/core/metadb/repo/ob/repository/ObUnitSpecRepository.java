/*
 * Spring Data JPA repository for unit specs.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObUnitSpecRepository extends JpaRepository<ObUnitSpecEntity, Long> {

    /**
     * name is unique, so this returns a single spec or empty.
     */
    Optional<ObUnitSpecEntity> findByName(String name);
}
