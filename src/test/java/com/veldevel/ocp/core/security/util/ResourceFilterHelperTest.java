/*
 * Tests ResourceFilterHelper, which answers from the user in SecurityContextHolder: what resources
 * of a type that user may act on, whether one id is allowed, and which elements of a list pass.
 * login puts a user with one role holding one action group key into the context, and later calls
 * replace that user, so the steps switch users inside one test. A SOP task added for the
 * organization is visible to its manager, not to a read-only user, to admin viewers for reads only
 * and to admins for updates. login must come before add or delete, since those act on the current
 * user's organization.
 */
package com.veldevel.ocp.core.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.RandomUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class ResourceFilterHelperTest {

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;
    @Autowired
    private OrganizationResourceManager organizationResourceManager;
    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * The credentials are null and the authorities come from the user, whose only permission is
     * the given action group key.
     */
    private static void login(long userId, long organizationId, String actionGroupKey) {
        RoleEntity role = new RoleEntity();
        role.setName("role");
        role.setPermissions(Set.of(actionGroupKey));
        UserEntity entity = new UserEntity();
        entity.setId(userId);
        entity.setUsername("user" + userId);
        entity.setOrganizationId(organizationId);
        entity.setRoles(List.of(role));
        AuthenticatedUser user = new AuthenticatedUser(entity);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    @AfterEach
    void logout() {
        // Clearing the context keeps the last user of one test from leaking into the next.
        SecurityContextHolder.clearContext();
    }

    @Test
    void usersSeeTheResourcesTheyMayAccess() {
        // RandomUtils.nextLong gives ids in [1,000,000, 9,000,000), so each run uses fresh
        // organization and user ids.
        long organizationId = RandomUtils.nextLong(1_000_000, 9_000_000);
        long userId = RandomUtils.nextLong(1_000_000, 9_000_000);
        login(userId, organizationId, "SOP_TASK_MANAGE");
        assertEquals("user" + userId, authenticationFacade.currentUserName());
        // Registers task 77 for the organization of the user just logged in.
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.SOP_TASK, 77L);

        assertEquals(List.of(77L), resourceFilterHelper.getAccessibleResources("SOP_TASK:READ"));
        assertTrue(resourceFilterHelper.isResourceAccessible("SOP_TASK:UPDATE", 77L));
        assertFalse(resourceFilterHelper.isResourceAccessible("SOP_TASK:UPDATE", 78L));
        // Keeps the elements whose mapped id is accessible: [77, 78] becomes [77].
        assertEquals(List.of(77L), resourceFilterHelper.getAccessibleResources("SOP_TASK:READ", List.of(77L, 78L),
                id -> id));
        // Validation throws because 78 is in the list and not accessible.
        assertThrows(RuntimeException.class, () -> resourceFilterHelper.validateResourcesAccessible(
                "SOP_TASK:UPDATE", List.of(77L, 78L), id -> id));
        // The role holds no cluster permission, so the cluster list is empty.
        assertTrue(resourceFilterHelper.getAccessibleResources("CLUSTER:READ").isEmpty());

        // another user of the organization, with read only: reads no task of others
        login(userId + 1, organizationId, "SOP_TASK_READ");
        assertFalse(resourceFilterHelper.isResourceAccessible("SOP_TASK:READ", 77L));

        // The admin viewer action gives an all-resource result for reads but is still refused an
        // update.
        login(userId + 2, organizationId, SecurityUtils.ADMIN_VIEWER_ACTION);
        assertTrue(resourceFilterHelper.getAccessibleResources("CLUSTER:READ").isAllResource());
        assertFalse(resourceFilterHelper.isResourceAccessible("CLUSTER:UPDATE", 1L));

        login(userId + 3, organizationId, SecurityUtils.ADMIN_ACTION);
        assertTrue(resourceFilterHelper.isResourceAccessible("CLUSTER:UPDATE", 1L));
        // Task 77 is deleted as admin, and the first user is logged back in to see that removal.
        organizationResourceManager.deleteResourceForCurrentOrganization(ResourceType.SOP_TASK, 77L);
        login(userId, organizationId, "SOP_TASK_MANAGE");
        assertTrue(resourceFilterHelper.getAccessibleResources("SOP_TASK:READ").isEmpty());
    }
}
