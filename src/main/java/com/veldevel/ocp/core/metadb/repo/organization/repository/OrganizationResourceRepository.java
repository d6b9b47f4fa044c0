/*
 * Lists and removes the resources of an organization by resource type and resource id.
 */
package com.veldevel.ocp.core.metadb.repo.organization.repository;

import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationResourceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface OrganizationResourceRepository extends JpaRepository<OrganizationResourceEntity, Long> {

    List<OrganizationResourceEntity> findByOrganizationIdAndResourceType(Long organizationId, String resourceType);

    /**
     * A derived delete loads the matching rows and removes them one by one, which needs the
     * transaction this annotation provides.
     */
    @Transactional
    void deleteByOrganizationIdAndResourceTypeAndResourceId(Long organizationId, String resourceType, Long resourceId);
}
