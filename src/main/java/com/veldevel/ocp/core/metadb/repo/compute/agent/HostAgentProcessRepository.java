/*
 * Lists and deletes the agent process rows of one host.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface HostAgentProcessRepository extends JpaRepository<HostAgentProcessEntity, Long> {

    /**
     * Ordered by id, so processes come back in the order their ids were generated.
     */
    List<HostAgentProcessEntity> findByHostIdOrderById(Long hostId);

    /**
     * A bulk delete that returns how many of the host's process rows were removed.
     */
    @Transactional
    @Modifying
    @Query("delete from HostAgentProcessEntity p where p.hostId = :hostId")
    int deleteByHostId(Long hostId);
}
