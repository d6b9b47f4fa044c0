/*
 * Lists tenant binlog services; findAllByBinlogClusterId follows the binlogCluster relation to its
 * id, so the property path must match that field name.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.ObTenantBinlogServiceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObTenantBinlogServiceRepository extends JpaRepository<ObTenantBinlogServiceEntity, Long> {

    List<ObTenantBinlogServiceEntity> findAllByBinlogClusterId(Long binlogClusterId);
}
