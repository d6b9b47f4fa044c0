package com.veldevel.ocp.compute.host;

import org.springframework.stereotype.Component;

/**
 * The credentials of hosts. Its lookups (getCredentialByHostId, updateCredential) work on the
 * stored credentials, which come with the credential model; they are not written yet.
 */
@Component
public class HostCredentialManager {
}
