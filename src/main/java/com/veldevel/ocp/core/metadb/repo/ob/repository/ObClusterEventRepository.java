/*
 * Spring Data JPA repository for ObClusterEventEntity rows.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEventEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObClusterEventRepository extends JpaRepository<ObClusterEventEntity, Long> {

    /**
     * Orders the cluster's events from one source by eventTime, newest first, and keeps only the
     * first, so the result is the latest event or empty.
     */
    Optional<ObClusterEventEntity> findTopByClusterIdAndSourceOrderByEventTimeDesc(Long clusterId, String source);
}
