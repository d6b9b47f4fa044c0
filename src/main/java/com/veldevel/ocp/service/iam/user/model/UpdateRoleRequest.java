/*
 * Mutable request body for changing a role's description, organization and permissions; only the
 * deprecated string permission set starts out empty, and every other field starts null.
 */
package com.veldevel.ocp.service.iam.user.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class UpdateRoleRequest {

    String description;

    @Deprecated
    Set<String> permissions = new HashSet<>();

    Long organizationId;

    Set<RolePermissionParam> rolePermissions;

    Set<MenuPermission> menuPermissions;
}
