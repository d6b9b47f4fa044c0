/*
 * Reads CPU binding configs of a cluster by target type, by one zone or by a list of zones.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CpuCoreBindConfigRepository extends JpaRepository<CpuBindCoreConfigEntity, Long> {

    /**
     * targetType is compared as a plain string, so callers must pass the exact stored name.
     */
    List<CpuBindCoreConfigEntity> findByClusterIdAndTargetType(Long clusterId, String targetType);

    /**
     * Null when the zone of the cluster has no config.
     */
    CpuBindCoreConfigEntity findByClusterIdAndZoneName(Long clusterId, String zoneName);

    /**
     * Zones without a config are simply absent from the result, so the list may be shorter than
     * zoneNames.
     */
    @Query("select c from CpuBindCoreConfigEntity c where c.clusterId = :clusterId and c.zoneName in :zoneNames")
    List<CpuBindCoreConfigEntity> listCpuBindCoreConfigByClusterIdAndZoneNames(Long clusterId, List<String> zoneNames);
}
