/*
 * Builds a role view model from a role entity. It adds summaries of the entity's users, keeping
 * only those that are not hidden and are enabled. The static factory gives a role with no users.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.security.model.AuthenticatedRole;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.ObjectUtils;

@Getter
@JsonInclude
public class Role extends AuthenticatedRole {

    private static final long serialVersionUID = -8762675113071810079L;

    /**
     * Stays null, not an empty list, when the entity has no users.
     */
    private List<UserSummary> users;

    public Role(RoleEntity entity) {
        super(entity);
        if (ObjectUtils.isNotEmpty(entity.getUsers())) {
            this.users = entity.getUsers().stream()
                .filter(e -> !e.isHidden())
                .filter(UserEntity::isEnabled)
                .map(UserSummary::new).collect(Collectors.toList());
        }
    }

    // Role model without users
    public static Role fromEntityWithoutUsers(RoleEntity entity) {
        // Clears the users on the caller's own entity, which makes the constructor skip the user
        // list.
        entity.setUsers(null);
        return new Role(entity);
    }
}
