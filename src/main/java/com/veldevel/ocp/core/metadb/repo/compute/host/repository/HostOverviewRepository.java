/*
 * Gives plain JpaRepository access, keyed by host id, to the read-only host overview rows.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface HostOverviewRepository extends JpaRepository<HostOverviewEntity, Long> {
}
