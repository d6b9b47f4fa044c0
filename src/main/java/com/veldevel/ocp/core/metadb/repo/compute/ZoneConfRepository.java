/*
 * Finds a configured zone by exact name; the result is empty for an unknown zone, and the unique
 * zone column keeps it to one.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ZoneConfRepository extends JpaRepository<ZoneConfEntity, Long> {

    Optional<ZoneConfEntity> findByZoneEquals(String zone);
}
