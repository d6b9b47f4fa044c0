/*
 * Lists the servers of a binlog cluster; findAllByClusterId follows the cluster relation to its id
 * and yields an empty list for an unknown cluster.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BinlogServerRepository extends JpaRepository<BinlogServerEntity, Long> {

    List<BinlogServerEntity> findAllByClusterId(Long clusterId);
}
