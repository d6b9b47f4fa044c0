/*
 * Read-only zone lookup through ObZoneOverview, which maps ob_zone without loading the cluster or
 * servers.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneOverview;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObZoneOverviewRepository extends JpaRepository<ObZoneOverview, Long> {

    /**
     * Matches on the plain cluster_id column. The unique constraint allows at most one result.
     */
    Optional<ObZoneOverview> findByClusterIdAndName(Long clusterId, String name);
}
