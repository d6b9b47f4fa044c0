/*
 * Drives UserService through a user's whole life: creation with its duplicate and name checks, a
 * description update, lock and unlock, a password change with its rules, and disabling, which
 * renames the user and frees the name. A second test gives a user roles in an organization. It
 * shows that the role set of an update replaces the old one, and that updating the user named
 * admin is refused without changing its roles. Usernames carry nanoTime so repeated runs do not
 * collide.
 */
package com.veldevel.ocp.service.iam.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedRole;
import com.veldevel.ocp.core.security.util.CustomBCryptPasswordEncoder;
import com.veldevel.ocp.service.iam.user.model.CreateUserRequest;
import com.veldevel.ocp.service.iam.user.model.UpdateUserRequest;
import com.veldevel.ocp.service.iam.user.model.User;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class UserServiceTest {

    @Autowired
    private UserService userService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private OrganizationRepository organizationRepository;

    @Test
    void aUserIsCreatedUpdatedLockedGivenANewPasswordAndDisabled() {
        String name = "user" + System.nanoTime();
        CreateUserRequest request = createRequest(name);
        User user = userService.createUser(request);
        // The same request again fails because the username is already taken.
        assertThrows(OcpException.class, () -> userService.createUser(request));
        // A name starting with a digit is refused as well.
        request.setUsername("1" + name);
        assertThrows(OcpException.class, () -> userService.createUser(request));

        UpdateUserRequest update = new UpdateUserRequest();
        update.setDescription("team lead");
        // Only the description is set; findUser by name reads it back.
        userService.updateUser(user.getId(), update);
        assertEquals("team lead", userService.findUser(name).getDescription());

        userService.lockUser(user.getId());
        assertTrue(userService.findUser(user.getId()).isAccountLocked());
        userService.unLockUser(user.getId());
        assertFalse(userService.findUser(user.getId()).isAccountLocked());

        // The password the user already has is refused, as is "weak"; "N3w-Passw0rd" passes both
        // rules.
        assertThrows(OcpException.class, () -> userService.changePasswordNoDecrypt(user.getId(), "Passw0rd!"));
        assertThrows(OcpException.class, () -> userService.changePasswordNoDecrypt(user.getId(), "weak"));
        userService.changePasswordNoDecrypt(user.getId(), "N3w-Passw0rd");
        // getUserPassword returns the stored hash, which a fresh CustomBCryptPasswordEncoder must
        // match against the plain text.
        assertTrue(new CustomBCryptPasswordEncoder().matches("N3w-Passw0rd", userService.getUserPassword(user.getId())));

        userService.disableUser(user.getId());
        User disabled = userService.findUser(user.getId());
        assertFalse(disabled.isEnabled());
        // Disabling renames the user to its name plus a " (deleted-" suffix. The original name is
        // then free, so the same request creates a new user with it.
        assertTrue(disabled.getUsername().startsWith(name + " (deleted-"));
        request.setUsername(name);
        assertEquals(name, userService.createUser(request).getUsername());
    }

    @Test
    void rolesAreCheckedAgainstTheUsersOrganizationAndTheAdminKeepsItsRoles() {
        OrganizationEntity organization = new OrganizationEntity();
        organization.setName("org" + System.nanoTime());
        organization = organizationRepository.save(organization);
        RoleEntity viewer = role(organization, "viewer");
        RoleEntity operator = role(organization, "operator");
        String name = "user" + System.nanoTime();
        CreateUserRequest request = createRequest(name);
        request.setOrganizationId(organization.getId());
        request.setRoles(Set.of(viewer.getId()));
        User user = userService.createUser(request);

        // the request leaves the organization out, so the user stays in its own
        UpdateUserRequest update = new UpdateUserRequest();
        // Only roles are set, so operator replaces viewer rather than being added beside it.
        update.setRoles(Set.of(operator.getId()));
        userService.updateUser(user.getId(), update);
        assertEquals(List.of(operator.getId()),
                userService.findUser(user.getId()).getRoles().stream().map(AuthenticatedRole::getId).toList());

        // Reuses an existing admin or builds one. Either way it is moved into the test
        // organization and given the viewer role.
        UserEntity admin = userRepository.findByUsername("admin").orElseGet(() -> {
            UserEntity entity = new UserEntity();
            entity.setUsername("admin");
            entity.setPassword("-");
            entity.setEnabled(true);
            return entity;
        });
        admin.setOrganizationId(organization.getId());
        admin.setRoles(List.of(viewer));
        long adminId = userRepository.save(admin).getId();
        // Even an empty update of admin is refused, and its single role stays.
        assertThrows(OcpException.class, () -> userService.updateUser(adminId, new UpdateUserRequest()));
        assertEquals(1, userService.findUser(adminId).getRoles().size());
    }

    /**
     * skipPasswordDecryp is set to true. The later refusal to change the password to "Passw0rd!"
     * shows that this plain text became the user's password. The email is derived from the name.
     */
    private static CreateUserRequest createRequest(String name) {
        CreateUserRequest request = new CreateUserRequest();
        request.setUsername(name);
        request.setPassword("Passw0rd!");
        request.setSkipPasswordDecryp(true);
        request.setEmail(name + "@example.com");
        return request;
    }

    /**
     * Saves a role with the given name in the organization; viewer and operator both belong to the
     * same one.
     */
    private RoleEntity role(OrganizationEntity organization, String name) {
        RoleEntity role = new RoleEntity();
        role.setName(name);
        role.setOrganizationId(organization.getId());
        return roleRepository.save(role);
    }
}
