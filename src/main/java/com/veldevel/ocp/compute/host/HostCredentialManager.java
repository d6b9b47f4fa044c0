package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The SSH credentials of hosts: a host logs in with the host credential bound to it.
 */
@Slf4j
@Component
public class HostCredentialManager {

    @Autowired
    private CredentialService credentialService;

    /**
     * The first host credential bound to the host, if any.
     */
    public Optional<Credential> getCredentialByHostId(Long hostId) {
        return credentialService.listCredentials(AccessTargetType.HOST, Collections.singletonList(hostId)).stream()
                .findFirst();
    }

    /**
     * Binds the host to the credential, unbinding it from any other host credential.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCredential(Long hostId, Credential credential) {
        log.info("Bind host {} to credential {}", hostId, credential.getId());
        credentialService.deleteCredentialAccessByResourceIdIn(AccessTargetType.HOST,
                Collections.singletonList(hostId));
        credentialService.bindCredentialAndResources(credential.getId(), Collections.singletonList(hostId));
    }
}
