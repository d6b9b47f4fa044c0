/*
 * Spring Data JPA repository for servers. It offers derived finders by id, host and IP, plus bulk
 * JPQL update and delete statements that run in a transaction, return row counts and bypass the
 * persistence context.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {

    /**
     * Scoping by clusterId returns empty when the server exists but belongs to another cluster.
     */
    Optional<ObServerEntity> findByIdAndClusterId(Long id, Long clusterId);

    /**
     * Takes the first match with no ordering given, so when several rows share the host, which one
     * is returned is not fixed.
     */
    Optional<ObServerEntity> findFirstByHostId(Long hostId);

    /**
     * Like findFirstByHostId, the row chosen among servers sharing an IP is not fixed by any
     * ordering.
     */
    Optional<ObServerEntity> findFirstByIp(String ip);

    List<ObServerEntity> findByIpIn(Collection<String> ips);

    @Transactional
    @Modifying
    @Query("UPDATE ObServerEntity s SET s.status = :status WHERE s.id = :id")
    int updateStatus(Long id, ObServerStatus status);

    /**
     * Finds the zone through a subquery on cluster id and zone name. It needs the zone row to
     * still exist, and servers without a zone are never matched.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObServerEntity s WHERE s.zone.id IN"
            + " (SELECT z.id FROM ObZoneEntity z WHERE z.cluster.id = :clusterId AND z.name = :zoneName)")
    int deleteByClusterIdAndZoneName(Long clusterId, String zoneName);

    /**
     * Deletes every server of the cluster, with or without a zone, and does not need the zone
     * rows.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM ObServerEntity s WHERE s.cluster.id = :clusterId")
    int deleteByClusterId(Long clusterId);
}
