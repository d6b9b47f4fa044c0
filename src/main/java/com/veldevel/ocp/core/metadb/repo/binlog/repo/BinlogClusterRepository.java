/*
 * Looks up binlog clusters; findByName is empty when no cluster has that name, and the unique name
 * column keeps it to one.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {

    Optional<BinlogClusterEntity> findByName(String name);
}
