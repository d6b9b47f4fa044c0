package com.veldevel.ocp.service.iam.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.security.util.CustomBCryptPasswordEncoder;
import com.veldevel.ocp.service.iam.user.model.CreateUserRequest;
import com.veldevel.ocp.service.iam.user.model.UpdateUserRequest;
import com.veldevel.ocp.service.iam.user.model.User;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class UserServiceTest {

    @Autowired
    private UserService userService;

    @Test
    void aUserIsCreatedUpdatedLockedGivenANewPasswordAndDisabled() {
        String name = "user" + System.nanoTime();
        CreateUserRequest request = new CreateUserRequest();
        request.setUsername(name);
        request.setPassword("Passw0rd!");
        request.setSkipPasswordDecryp(true);
        request.setEmail(name + "@example.com");
        User user = userService.createUser(request);
        assertThrows(OcpException.class, () -> userService.createUser(request));
        request.setUsername("1" + name);
        assertThrows(OcpException.class, () -> userService.createUser(request));

        UpdateUserRequest update = new UpdateUserRequest();
        update.setDescription("team lead");
        userService.updateUser(user.getId(), update);
        assertEquals("team lead", userService.findUser(name).getDescription());

        userService.lockUser(user.getId());
        assertTrue(userService.findUser(user.getId()).isAccountLocked());
        userService.unLockUser(user.getId());
        assertFalse(userService.findUser(user.getId()).isAccountLocked());

        assertThrows(OcpException.class, () -> userService.changePasswordNoDecrypt(user.getId(), "Passw0rd!"));
        assertThrows(OcpException.class, () -> userService.changePasswordNoDecrypt(user.getId(), "weak"));
        userService.changePasswordNoDecrypt(user.getId(), "N3w-Passw0rd");
        assertTrue(new CustomBCryptPasswordEncoder().matches("N3w-Passw0rd", userService.getUserPassword(user.getId())));

        userService.disableUser(user.getId());
        User disabled = userService.findUser(user.getId());
        assertFalse(disabled.isEnabled());
        assertTrue(disabled.getUsername().startsWith(name + " (deleted-"));
        request.setUsername(name);
        assertEquals(name, userService.createUser(request).getUsername());
    }
}
