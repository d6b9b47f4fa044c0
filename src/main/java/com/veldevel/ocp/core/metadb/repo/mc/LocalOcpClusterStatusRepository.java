/*
 * Inherited CRUD only for local status rows, whose ids the caller sets since the entity generates
 * none.
 */
package com.veldevel.ocp.core.metadb.repo.mc;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LocalOcpClusterStatusRepository extends JpaRepository<LocalOcpClusterStatusEntity, Long> {
}
