/*
 * Writes and removes organization-resource rows through the repository, taking the organization
 * and creator from the user in Spring Security's context. Both methods return without touching the
 * repository when there is no AuthenticatedUser or the user has no organization.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationResourceEntity;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationResourceRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;

import java.util.Optional;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

/**
 * Records which organization a resource belongs to: the organization of the user who creates it.
 * Resources created outside a login belong to no organization and are not recorded.
 */
@Component
@AllArgsConstructor
public class OrganizationResourceManager {

    private final OrganizationResourceRepository organizationResourceRepository;

    public void addResourceForCurrentOrganization(ResourceType resourceType, Long resourceId) {
        Optional<AuthenticatedUser> user = SecurityUtils.getCurrentUser();
        if (!user.isPresent() || user.get().getOrganizationId() == null) {
            return;
        }
        // The row stores the resource type as its value string and the creator as the user's id in
        // text form; Resource later exposes that text as its creator.
        OrganizationResourceEntity entity = new OrganizationResourceEntity();
        entity.setOrganizationId(user.get().getOrganizationId());
        entity.setResourceType(resourceType.getValue());
        entity.setResourceId(resourceId);
        entity.setCreator(String.valueOf(user.get().getId()));
        organizationResourceRepository.save(entity);
    }

    public void deleteResourceForCurrentOrganization(ResourceType resourceType, Long resourceId) {
        Optional<AuthenticatedUser> user = SecurityUtils.getCurrentUser();
        if (!user.isPresent() || user.get().getOrganizationId() == null) {
            return;
        }
        // Deletes only the row under the current user's organization, so a row for the same
        // resource under another organization stays.
        organizationResourceRepository.deleteByOrganizationIdAndResourceTypeAndResourceId(
                user.get().getOrganizationId(), resourceType.getValue(), resourceId);
    }
}
