/*
 * Maps keystore credentials, binding each new one to a tenant. Creation requires a tenant id and
 * copies the request property into a KeystoreSecret with Spring's BeanUtils.copyProperties. It
 * then serializes the secret with the caller's key and adds one access row pointing at the tenant
 * id. Modify and validate use attachSecret instead, which copies four named fields explicitly and
 * adds no access row. Reading decodes the secret and keeps the entity's stored target type.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class KeystoreCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        // The target type comes from the stored entity, not a constant, so the entity's access
        // target is reported back unchanged.
        credential.setTargetType(entity.getAccessTarget());
        credential.setKeystoreSecret(SecretConvertor.toKeystoreSecret(entity.getSecret(), secretKey));
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setName(UUID.randomUUID().toString());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());

        KeystoreCredentialProperty keystoreCredentialProperty = param.getKeystoreCredentialProperty();
        // A null tenant id fails with COMMON_ILLEGAL_ARGUMENT naming "tenantId" before any secret
        // is built.
        ExceptionUtils.require(keystoreCredentialProperty.getTenantId() != null,
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "tenantId");

        KeystoreSecret keystoreSecret = new KeystoreSecret();
        // copyProperties copies every property whose name and type match on both classes. The
        // created secret can therefore hold more fields than the four attachSecret sets
        // explicitly.
        BeanUtils.copyProperties(keystoreCredentialProperty, keystoreSecret);
        credential.setSecret(SecretConvertor.toPersistString(keystoreSecret, secretKey));
        CredentialAccessEntity accessEntity = new CredentialAccessEntity();
        // Keystore credentials are linked to the tenant id rather than a cluster id.
        accessEntity.setTargetId(keystoreCredentialProperty.getTenantId());
        credential.setAccesses(Collections.singletonList(accessEntity));
        credential.setDeleted(false);

        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        // No access row is set on modify, so this entity never changes which tenant the credential
        // is linked to.
        return attachSecret(credential, param.getKeystoreCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getKeystoreCredentialProperty(), secretKey);
    }

    /**
     * Only cluster name, tenant name, keystore and password are set; this is narrower than the
     * property copy used at creation.
     */
    private CredentialEntity attachSecret(CredentialEntity credential,
                                          KeystoreCredentialProperty property,
                                          String secretKey) {
        KeystoreSecret keystoreSecret = new KeystoreSecret();
        keystoreSecret.setClusterName(property.getClusterName());
        keystoreSecret.setTenantName(property.getTenantName());
        keystoreSecret.setKeystore(property.getKeystore());
        keystoreSecret.setPassword(property.getPassword());
        credential.setSecret(SecretConvertor.toPersistString(keystoreSecret, secretKey));
        return credential;
    }
}
