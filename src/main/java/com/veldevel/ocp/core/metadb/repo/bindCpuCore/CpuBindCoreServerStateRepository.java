/*
 * Finds and bulk-deletes server binding states by config or by server.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CpuBindCoreServerStateRepository extends JpaRepository<CpuBindCoreServerStateEntity, Long> {

    List<CpuBindCoreServerStateEntity> findAllByConfigIdIn(List<Long> configIds);

    /**
     * Empty when the server has no state for that config; more than one matching row makes Spring
     * Data throw.
     */
    Optional<CpuBindCoreServerStateEntity> findByServerIdAndConfigId(Long serverId, Long configId);

    /**
     * These bulk JPQL deletes open a transaction when none is active, bypass the persistence
     * context so state entities already loaded stay stale, and return the number of deleted rows.
     */
    @Transactional
    @Modifying
    @Query("delete from CpuBindCoreServerStateEntity s where s.configId in :configIds")
    int deleteAllByConfigIdIn(List<Long> configIds);

    @Transactional
    @Modifying
    @Query("delete from CpuBindCoreServerStateEntity s where s.serverIp = :serverIp")
    int deleteByServerIp(String serverIp);
}
