package com.veldevel.ocp.core.security.acl.resourcesupplier;

import com.veldevel.ocp.core.security.acl.model.ResourcePermission;
import com.veldevel.ocp.core.security.model.RolePermission;

import java.util.List;

/**
 * Supplies, for one kind of resource, the permissions the current user has on the resources of
 * an organization. Every supplier bean is asked by ResourceFilterHelper.
 */
public interface ResourceSupplier {

    List<ResourcePermission> getVisitableResources(long organizationId, List<RolePermission> rolePermissions);
}
