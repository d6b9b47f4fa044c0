/*
 * Plain CRUD access to log service servers through the inherited JpaRepository methods, with no
 * queries of its own.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LogServiceServerRepository extends JpaRepository<LogServiceServerEntity, Long> {
}
