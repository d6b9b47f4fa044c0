/*
 * Looks up agent rows by host id, for one host or for a list of hosts, and deletes a host's agent
 * row.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostAgentRepository extends JpaRepository<HostAgentEntity, Long> {

    /**
     * The agent row of the host; a host has one only once its agent is installed.
     */
    @Query("select a from HostAgentEntity a where a.hostId = :hostId")
    Optional<HostAgentEntity> findInstalledAgentByHostId(Long hostId);

    /**
     * Hosts without an agent row add nothing, so the result can be shorter than hostIds. It has no
     * ORDER BY, so it need not follow hostIds order.
     */
    @Query("select a from HostAgentEntity a where a.hostId in :hostIds")
    List<HostAgentEntity> findAllAgentByHostIds(List<Long> hostIds);

    /**
     * Returns 0 or 1, since host_id is unique in the agent table.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentEntity a where a.hostId = :hostId")
    int deleteByHostId(Long hostId);
}
