/*
 * Spring Data JPA access to SOP task definitions, with name lookups and dynamic filtering through
 * the specification executor.
 */
package com.veldevel.ocp.service.sop.repository;

import com.veldevel.ocp.service.sop.entity.SopTaskEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface SopTaskRepository extends JpaRepository<SopTaskEntity, Long>,
        JpaSpecificationExecutor<SopTaskEntity> {

    Optional<SopTaskEntity> findByName(String name);

    boolean existsByName(String name);

    /**
     * True when a task with a different id already uses the name, so an update may keep its own
     * name.
     */
    boolean existsByNameAndIdNot(String name, Long id);

    List<SopTaskEntity> findAllByIdIn(List<Long> ids);
}
