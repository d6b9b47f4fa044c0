package com.veldevel.ocp.core.security.organization.model;

import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationResourceEntity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A resource of an organization: its id, type and the id of its creator as text.
 */
@Data
@NoArgsConstructor
public class Resource {

    private Long id;
    private String type;
    private String creator;

    public Resource(OrganizationResourceEntity entity) {
        this.id = entity.getResourceId();
        this.type = entity.getResourceType();
        this.creator = entity.getCreator();
    }
}
