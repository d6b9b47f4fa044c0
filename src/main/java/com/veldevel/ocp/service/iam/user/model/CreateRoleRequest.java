/*
 * Request body for creating a role: a required name, optional description and organization id, and
 * three permission sets.
 */
package com.veldevel.ocp.service.iam.user.model;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class CreateRoleRequest {

    @NotNull(message = "{error.common.field.value.not.null}")
    String name;

    String description;

    Long organizationId;

    @Deprecated
    Set<String> permissions = new HashSet<>();

    /**
     * Unlike permissions, this set and menuPermissions stay null when absent.
     */
    Set<RolePermissionParam> rolePermissions;

    Set<MenuPermission> menuPermissions;

}
