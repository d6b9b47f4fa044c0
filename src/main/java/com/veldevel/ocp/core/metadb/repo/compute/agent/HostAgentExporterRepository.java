/*
 * Reads and deletes exporter rows by host, or by host and service type. The deletes run as bulk
 * JPQL in a transaction and return the number of rows removed.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostAgentExporterRepository extends JpaRepository<HostAgentExporterEntity, Long> {

    /**
     * Empty when the host has no exporter of that type; the unique pair means at most one row can
     * match.
     */
    Optional<HostAgentExporterEntity> findByHostIdAndServiceType(Long hostId, HostServiceType serviceType);

    /**
     * A bulk delete skips the persistence context, so exporter entities already loaded stay in
     * memory. Returns 0 or 1.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentExporterEntity e where e.hostId = :hostId and e.serviceType = :serviceType")
    int deleteByHostIdAndServiceType(Long hostId, HostServiceType serviceType);

    /**
     * Removes every exporter of the host, across all service types.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentExporterEntity e where e.hostId = :hostId")
    int deleteByHostId(Long hostId);
}
