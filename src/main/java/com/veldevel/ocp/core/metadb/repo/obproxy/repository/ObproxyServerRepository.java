/*
 * Reads proxy servers, with a lookup by host.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * If more than one row matched a host, findByHostId would throw
 * IncorrectResultSizeDataAccessException instead of picking one.
 */
@Repository
public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {

    /**
     * A host runs at most one proxy server.
     */
    Optional<ObproxyServerEntity> findByHostId(Long hostId);
}
