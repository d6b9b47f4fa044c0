/*
 * Checks an agent credential by decrypting its stored secret and opening an agent executor to the
 * host that the credential's first access points at. A single host-time call serves as the
 * connectivity probe. Any exception from creating the executor or from that call becomes one
 * CONNECT_FAILED detail instead of propagating, and a success yields one SUCCESS detail for the
 * same host.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.executor.executor.AgentExecutor;

import jakarta.annotation.Resource;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AgentCredentialValidator implements CredentialValidator {
    @Resource
    private RemoteExecutorFactory remoteExecutorFactory;
    @Resource
    private PropertyService propertyService;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        log.info("Validating agent credential:{}", credential.safeGetSecret());
        // The key sits encrypted in this property: it is decrypted first and then used to decode
        // the credential's own secret, so both steps must succeed before any connection is tried,
        // and their failures are not caught below.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        AgentSecret secret = SecretConvertor.toAgentSecret(credential.getSecret(), secretKey);

        // Only the first access is checked; an empty access list throws here, before the try
        // block, so it escapes the method.
        Long hostId = credential.getAccesses().get(0).getTargetId();
        ValidationResult result = new ValidationResult();
        result.setTargetType(AccessTargetType.AGENT);
        try {
            AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId, secret.getUsername(),
                    secret.getPassword());
            // The returned time is discarded; the call matters only for whether it throws.
            agentExecutor.getHostTime();
            result.setDetails(
                    Collections.singletonList(ValidationDetail.builder()
                            .connectionResult(ConnectionResult.SUCCESS)
                            .targetId(hostId).build()));
        } catch (Exception ex) {
            result.setDetails(
                    Collections.singletonList(ValidationDetail.builder()
                            .connectionResult(ConnectionResult.CONNECT_FAILED)
                            .targetId(hostId).build()));
        }
        return result;
    }
}
