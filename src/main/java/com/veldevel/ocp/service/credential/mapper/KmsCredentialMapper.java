/*
 * Maps KMS credentials whose secret holds the provider, endpoint, master key id, access key pair
 * with its version, and region. The secret is serialized through SecretConvertor with the caller's
 * key, and no access rows are created. Creation keeps the requested name and clears the deleted
 * flag, while modify and validate send only the description and target type alongside the rebuilt
 * secret. Reading takes the target type from the stored entity.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KmsCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * {@link CredentialMapper} KMS的实现
 */
@Component
@Slf4j
public class KmsCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        // Decoding happens before the model is built; the rest only copies identity fields.
        KmsSecret kmsSecret = SecretConvertor.toKmsSecret(entity.getSecret(), secretKey);
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(entity.getAccessTarget());
        credential.setKmsSecret(kmsSecret);
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        // The name comes from the request, as for ES and unlike the UUID-named mappers.
        credential.setName(param.getName());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        credential.setDeleted(false);
        return attachSecret(credential, param.getKmsCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        // No id or name is set, so the result carries only the description, the target type and a
        // complete replacement secret.
        CredentialEntity credential = new CredentialEntity();
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getKmsCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getKmsCredentialProperty(), secretKey);
    }

    private CredentialEntity attachSecret(CredentialEntity credential, KmsCredentialProperty property, String secretKey) {
        KmsSecret kmsSecret = new KmsSecret();
        kmsSecret.setKmsProvider(property.getKmsProvider());
        // The property's endpoint is stored under the secret's kmsEndpoint field, so the two names
        // differ.
        kmsSecret.setKmsEndpoint(property.getEndpoint());
        kmsSecret.setCmkId(property.getCmkId());
        kmsSecret.setAccessKeyId(property.getAccessKeyId());
        kmsSecret.setAccessKeySecret(property.getAccessKeySecret());
        // The access key secret's version is stored alongside the secret itself.
        kmsSecret.setAccessKeySecretVersion(property.getAccessKeySecretVersion());
        kmsSecret.setRegion(property.getRegion());
        credential.setSecret(SecretConvertor.toPersistString(kmsSecret, secretKey));
        return credential;
    }
}
