package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;

import java.util.List;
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

    private final CredentialRepository credentialRepository;
    private final PropertyService propertyService;

    /**
     * Stores (or replaces) the password of a user of a tenant, without checking it against the
     * tenant.
     */
    public void saveObCredential(ObJdbcSecret secret) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterId(secret.getClusterId())
                .clusterName(secret.getClusterName())
                .tenantName(secret.getTenantName())
                .username(secret.getUsername())
                .password(secret.getPassword())
                .build());
        credentialService.createOrReplaceCredential(param);
    }

    /**
     * Deletes the stored passwords of the user of that tenant; none stored is no error.
     */
    public void removeObCredential(String clusterName, String tenantName, String username) {
        credentialService.listCredentials(AccessTargetType.OB).stream()
                .filter(c -> c.getObJdbcSecret() != null)
                .filter(c -> clusterName.equals(c.getObJdbcSecret().getClusterName())
                        && tenantName.equalsIgnoreCase(c.getObJdbcSecret().getTenantName())
                        && username.equalsIgnoreCase(c.getObJdbcSecret().getUsername()))
                .forEach(c -> credentialService.deleteCredential(c.getId()));
    }

    /**
     * The stored credential of this id, as a list that is empty when there is none.
     */
    public List<CredentialEntity> getCredentialById(Long credentialId) {
        return credentialRepository.findAllByIdIn(List.of(credentialId));
    }

    /**
     * The key the stored credentials are encrypted with; null when none is set.
     */
    public String getCredentialSecretKey() {
        String encrypted = propertyService.getProperty("ocp.credential.encrypt.secret_key");
        return encrypted == null ? null : Encryptors.caesarBase64().decrypt(encrypted);
    }

    /**
     * The key the KMS access key secrets given to tenants are derived with; null when none is set.
     */
    public String getKmsEncryptedSecretKey() {
        return propertyService.getProperty("ocp.kms.tde.encrypt.secret-key");
    }
}
