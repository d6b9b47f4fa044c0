/*
 * Spring Data JPA CRUD and paging for alarm rows, keyed by Long id.
 */
package com.veldevel.ocp.core.metadb.repo.alarm;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface OcpAlarmRepository extends JpaRepository<OcpAlarmEntity, Long> {
}
