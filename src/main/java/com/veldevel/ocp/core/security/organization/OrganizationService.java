/*
 * Looks up organizations by id or by name, and lists an organization's recorded resources of one
 * type as Resource models. A missing organization is reported through ExceptionUtils.notFound
 * instead of an empty result.
 */
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationRepository;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationResourceRepository;
import com.veldevel.ocp.core.security.organization.model.Organization;
import com.veldevel.ocp.core.security.organization.model.Resource;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;

@Service
@AllArgsConstructor
public class OrganizationService {

    private final OrganizationRepository organizationRepository;
    private final OrganizationResourceRepository organizationResourceRepository;

    public Organization findOrganizationById(Long id) {
        // A null id skips the query and is treated like an unknown id, so it reaches the same
        // not-found check.
        Optional<OrganizationEntity> entity = id == null ? Optional.empty()
                : organizationRepository.findOrganizationEntityById(id);
        ExceptionUtils.notFound(entity.isPresent(), "Organization", id);
        return new Organization(entity.get());
    }

    /**
     * Returns the entity itself, unlike findOrganizationById, which returns the Organization
     * model.
     */
    public OrganizationEntity findOrganizationByName(String name) {
        Optional<OrganizationEntity> entity = organizationRepository.findByName(name);
        ExceptionUtils.notFound(entity.isPresent(), "Organization", name);
        return entity.get();
    }

    /**
     * The resourceType is the type's value string, the same form that OrganizationResourceManager
     * stores; an organization with no such rows yields an empty list.
     */
    public List<Resource> listResourcesByType(long organizationId, String resourceType) {
        return organizationResourceRepository.findByOrganizationIdAndResourceType(organizationId, resourceType)
                .stream().map(Resource::new).collect(Collectors.toList());
    }
}
