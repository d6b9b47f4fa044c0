/*
 * View model copied from an organization entity's id, name and description;
 * OrganizationService.findOrganizationById returns it.
 */
package com.veldevel.ocp.core.security.organization.model;

import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Organization {

    private Long id;
    private String name;
    private String description;

    public Organization(OrganizationEntity entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.description = entity.getDescription();
    }
}
