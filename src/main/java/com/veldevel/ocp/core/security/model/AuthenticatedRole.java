/*
 * Copies a role entity into a serializable snapshot that is kept with the logged-in user, turning
 * each of the entity's permissions into a RolePermission.
 */
package com.veldevel.ocp.core.security.model;

import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class AuthenticatedRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private Long organizationId;
    /**
     * Starts empty rather than null when the entity has no permission list, so
     * AuthenticatedUser.getRolePermissions can stream over it without a null check.
     */
    private List<RolePermission> permissions = new ArrayList<>();

    public AuthenticatedRole(RoleEntity entity) {
        this.id = entity.getId();
        this.name = entity.getName();
        this.description = entity.getDescription();
        this.organizationId = entity.getOrganizationId();
        if (entity.getPermissions() != null) {
            this.permissions = entity.getPermissions().stream().map(RolePermission::new)
                    .collect(Collectors.toList());
        }
    }
}
