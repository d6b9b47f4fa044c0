/*
 * Stores log service clusters and finds those that reference a given object storage credential.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long> {

    /**
     * Several clusters may share one credential; the list is empty when none uses it.
     */
    List<LogServiceClusterEntity> findByCredentialId(Long credentialId);
}
