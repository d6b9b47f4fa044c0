/*
 * Spring Data JPA repository for ObJvmEnvConfigEntity, looked up and deleted by cluster id.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObJvmEnvConfigRepository extends JpaRepository<ObJvmEnvConfigEntity, Long> {

    /**
     * Returns Optional, so it fails if the cluster has more than one config row.
     */
    Optional<ObJvmEnvConfigEntity> findByClusterId(Long clusterId);

    /**
     * A bulk JPQL delete that removes the cluster's rows without loading them and returns how many
     * were removed.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObJvmEnvConfigEntity c WHERE c.clusterId = :clusterId")
    int deleteByClusterId(Long clusterId);
}
