/*
 * Logs in a user holding a single permission key and checks which obproxy cluster names the facade
 * reports as readable. It also checks that host lookups with two given keys throw. Each call to
 * login replaces the authentication in the thread's security context. The context is cleared after
 * every test so the user does not leak into later tests on the same thread.
 */
package com.veldevel.ocp.service.ob;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class ObAuthorizedFacadeImplTest {

    @Autowired
    private ObAuthorizedFacadeImpl obAuthorizedFacade;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    /**
     * Builds a user with a nanoTime id in organization 1 and one role whose permissions hold only
     * the given key; the token takes its authorities from the user and has null credentials.
     */
    private static void login(String actionGroupKey) {
        RoleEntity role = new RoleEntity();
        role.setName("role");
        role.setPermissions(Set.of(actionGroupKey));
        UserEntity entity = new UserEntity();
        entity.setId(System.nanoTime());
        entity.setUsername("viewer");
        entity.setOrganizationId(1L);
        entity.setRoles(List.of(role));
        AuthenticatedUser user = new AuthenticatedUser(entity);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void onlyTheResourcesTheUserMayReadAreListed() {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("readable" + System.nanoTime());
        // saveAndFlush writes the row before the facade queries for readable names.
        obproxyClusterRepository.saveAndFlush(cluster);

        login("SOP_TASK_READ");
        // A user holding only SOP_TASK_READ does not see the new cluster, while one holding
        // ADMIN_VIEWER_ACTION does.
        assertFalse(obAuthorizedFacade.readableObproxyClusterNames().contains(cluster.getName()));
        login(SecurityUtils.ADMIN_VIEWER_ACTION);
        assertTrue(obAuthorizedFacade.readableObproxyClusterNames().contains(cluster.getName()));
        // Both lookups throw OcpException while the admin-viewer login is still in place.
        assertThrows(OcpException.class, () -> obAuthorizedFacade.getAuthorizedHosts("TENANT:READ"));
        assertThrows(OcpException.class, () -> obAuthorizedFacade.getAuthorizedHosts("HOST:READ:ALL"));
    }
}
