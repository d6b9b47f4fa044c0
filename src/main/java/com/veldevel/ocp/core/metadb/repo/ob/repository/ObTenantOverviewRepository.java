/*
 * Read-only access to ObTenantOverview, which maps ob_tenant without the associations.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ObTenantOverviewRepository extends JpaRepository<ObTenantOverview, Long> {
}
