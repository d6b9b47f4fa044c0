/*
 * Spring Data JPA repository for zones. Zones are addressed by cluster id and name, which the
 * table keeps unique. Each bulk method runs one JPQL statement in a transaction and returns the
 * row count.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObZoneRepository extends JpaRepository<ObZoneEntity, Long> {

    /**
     * Resolves through the cluster association's id. Each zone comes back with its servers already
     * loaded.
     */
    List<ObZoneEntity> findByClusterId(Long clusterId);

    Optional<ObZoneEntity> findByClusterIdAndName(Long clusterId, String name);

    /**
     * Changes at most one zone, because cluster and name are unique together. Returns 0 when no
     * such zone exists.
     */
    @Transactional
    @Modifying
    @Query("UPDATE ObZoneEntity z SET z.status = :status WHERE z.cluster.id = :clusterId AND z.name = :name")
    int updateStatus(Long clusterId, String name, ObZoneStatus status);

    @Transactional
    @Modifying
    @Query("UPDATE ObZoneEntity z SET z.architecture = :architecture"
            + " WHERE z.cluster.id = :clusterId AND z.name = :name")
    int updateArchitecture(Long clusterId, String name, String architecture);

    @Transactional
    @Modifying
    @Query("UPDATE ObZoneEntity z SET z.packageOperatingSystem = :packageOperatingSystem"
            + " WHERE z.cluster.id = :clusterId AND z.name = :name")
    int updatePackageOperatingSystem(Long clusterId, String name, String packageOperatingSystem);

    /**
     * Deletes only the zone row. ObServerRepository.deleteByClusterIdAndZoneName finds the zone
     * through a subquery, so it must run before this delete to reach that zone's servers.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObZoneEntity z WHERE z.cluster.id = :clusterId AND z.name = :name")
    int deleteByClusterIdAndName(Long clusterId, String name);

    /**
     * Deletes all zones of the cluster in one statement, without loading them or their servers.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObZoneEntity z WHERE z.cluster.id = :clusterId")
    int deleteByClusterId(Long clusterId);
}
