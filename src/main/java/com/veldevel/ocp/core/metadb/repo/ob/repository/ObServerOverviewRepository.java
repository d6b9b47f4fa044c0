/*
 * Read-only access to ObServerOverview rows, which come from the joined server, cluster and zone
 * query.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerOverview;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObServerOverviewRepository extends JpaRepository<ObServerOverview, Long> {
}
