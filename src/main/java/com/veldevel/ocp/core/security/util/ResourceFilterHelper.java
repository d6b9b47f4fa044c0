/*
 * Resolves a ResourceArrayList of allowed ids for an action string such as "TENANT:READ". It then
 * checks one id, filters a collection through an id getter, or throws forbidden listing the ids
 * that are not allowed. For a logged-in user, every path goes through getUserAccessibleResources.
 * That method checks the user's authorities first and asks the suppliers only when no
 * administrator key applies.
 */
package com.veldevel.ocp.core.security.util;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.acl.model.ResourcePermission;
import com.veldevel.ocp.core.security.acl.resourcesupplier.ResourceSupplier;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

/**
 * Which resources a user may act on. Administrators may act on all; read-only administrators may
 * read all; anyone else gets the ids that the resource suppliers (every ResourceSupplier bean)
 * grant for the action in the user's organization. Work done outside a login (system work) is
 * not restricted.
 */
@Component
@AllArgsConstructor
public class ResourceFilterHelper {

    /**
     * Spring injects every ResourceSupplier bean, and each one is called on every
     * non-administrator lookup.
     */
    private final List<ResourceSupplier> resourceSuppliers;

    public ResourceArrayList getAccessibleResources(String action) {
        Optional<AuthenticatedUser> user = SecurityUtils.getCurrentUser();
        if (!user.isPresent()) {
            return ResourceArrayList.allResources();
        }
        return getUserAccessibleResources(user.get(), action);
    }

    public ResourceArrayList getAccessibleResources(ResourceType resourceType) {
        // Builds the action from the type's value plus ":READ", the suffix that lets ADMIN_VIEWER
        // holders see everything.
        return getAccessibleResources(resourceType.getValue() + ":READ");
    }

    public <T> List<T> getAccessibleResources(String action, Collection<T> resources, Function<T, Long> idGetter) {
        return filter(getAccessibleResources(action), resources, idGetter);
    }

    public <T> List<T> getUserAccessibleResources(AuthenticatedUser user, Collection<T> resources,
            Function<T, Long> idGetter, String action) {
        return filter(getUserAccessibleResources(user, action), resources, idGetter);
    }

    public boolean isResourceAccessible(String action, Long resourceId) {
        return getAccessibleResources(action).containsResource(resourceId);
    }

    public <T> void validateResourcesAccessible(String action, Collection<T> resources, Function<T, Long> idGetter) {
        ResourceArrayList accessible = getAccessibleResources(action);
        // Collects every denied id rather than stopping at the first, so the error lists all of
        // them; an empty collection passes.
        List<Long> denied = resources.stream().map(idGetter).filter(id -> !accessible.containsResource(id))
                .collect(Collectors.toList());
        ExceptionUtils.forbidden(denied.isEmpty(), ErrorCodes.IAM_OPERATION_RESOURCES_NOT_PERMITTED, action, denied);
    }

    private ResourceArrayList getUserAccessibleResources(AuthenticatedUser user, String action) {
        // ADMIN opens any action, while ADMIN_VIEWER opens only actions ending in ":READ". For
        // example, "TENANT:READ" returns all resources, but "TENANT:DELETE" falls through to the
        // suppliers.
        if (SecurityUtils.hasAction(user, SecurityUtils.ADMIN_ACTION)
                || (action.endsWith(":READ") && SecurityUtils.hasAction(user, SecurityUtils.ADMIN_VIEWER_ACTION))) {
            return ResourceArrayList.allResources();
        }
        // A user without an organization gets an empty ResourceArrayList, and the suppliers are
        // never asked.
        if (user.getOrganizationId() == null) {
            return new ResourceArrayList();
        }
        // A LinkedHashSet keeps each id once, even when several suppliers or permissions grant it,
        // in the order the ids were first met.
        Set<Long> ids = new LinkedHashSet<>();
        for (ResourceSupplier supplier : resourceSuppliers) {
            for (ResourcePermission permission : supplier.getVisitableResources(user.getOrganizationId(),
                    user.getRolePermissions())) {
                // Only permissions whose action string equals the requested one exactly are
                // counted; a permission with a null id list is skipped.
                if (action.equals(permission.getAction()) && permission.getResourceIds() != null) {
                    ids.addAll(permission.getResourceIds());
                }
            }
        }
        return new ResourceArrayList(ids);
    }

    private static <T> List<T> filter(ResourceArrayList accessible, Collection<T> resources,
            Function<T, Long> idGetter) {
        return resources.stream().filter(r -> accessible.containsResource(idGetter.apply(r)))
                .collect(Collectors.toList());
    }
}
