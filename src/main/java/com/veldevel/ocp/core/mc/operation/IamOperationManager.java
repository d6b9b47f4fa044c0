package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The credentials a management instance keeps; here this server's.
 */
@Component
@RequiredArgsConstructor
public class IamOperationManager {

    private final CredentialService credentialService;

    /**
     * Empty when no password is stored for the user.
     */
    public Optional<String> acquireTenantPassword(String clusterName, String tenantName, String username) {
        return Optional.ofNullable(credentialService.acquireObPassword(clusterName, tenantName, username));
    }
}
