/*
 * Converts object-storage credentials between the stored CredentialEntity and the Credential
 * model, and builds entities from create, modify and validate requests. Each entity path passes
 * the request's ObjectStorageCredentialProperty through attachSecret, which copies it into an
 * ObjectStorageSecret and stores it as one string produced by SecretConvertor with the caller's
 * secretKey. mapToModel reverses that with the key it is given, so that key must match the one
 * used when the entity was saved.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObjectStorageCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObjectStorageCredentialMapper implements CredentialMapper {

    /**
     * The target type is the fixed OBJECT_STORAGE constant rather than the entity's stored access
     * target, so the model's type follows from which mapper was chosen.
     */
    @Override
    public Credential mapToModel(CredentialEntity credentialEntity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(credentialEntity.getId());
        credential.setName(credentialEntity.getName());
        credential.setDescription(credentialEntity.getDescription());
        credential.setTargetType(AccessTargetType.OBJECT_STORAGE);
        ObjectStorageSecret secret = SecretConvertor.toObjectStorageSecret(credentialEntity.getSecret(), secretKey);
        credential.setObjectStorageSecret(secret);
        return credential;
    }

    /**
     * New credentials start with deleted set to false. The property is required, since
     * attachSecret reads it without a null check.
     */
    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setName(param.getName());
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        credentialEntity.setDeleted(false);
        return attachSecret(credentialEntity, param.getObjectStorageCredentialProperty(), secretKey);
    }

    /**
     * The secret is rebuilt only when the request carries a property. Without one, the returned
     * entity holds just description and target type, and its secret stays null. Name and id are
     * not copied here.
     */
    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        if (Objects.nonNull(param.getObjectStorageCredentialProperty())) {
            return attachSecret(credentialEntity, param.getObjectStorageCredentialProperty(), secretKey);
        }
        return credentialEntity;
    }

    /**
     * Validation needs only the target type and the secret, so name, description and the deleted
     * flag are left unset.
     */
    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setAccessTarget(param.getTargetType());
        return attachSecret(credentialEntity, param.getObjectStorageCredentialProperty(), secretKey);
    }

    /**
     * Five fields are copied one to one. The ObjectStorageSecret object is not kept; the entity
     * holds only the converted string.
     */
    private CredentialEntity attachSecret(CredentialEntity credential,
        ObjectStorageCredentialProperty objectStorageCredentialProperty, String secretKey) {
        ObjectStorageSecret objectStorageSecret = new ObjectStorageSecret();
        objectStorageSecret.setObjectStorageType(objectStorageCredentialProperty.getObjectStorageType());
        objectStorageSecret.setEndpoint(objectStorageCredentialProperty.getEndpoint());
        objectStorageSecret.setRegion(objectStorageCredentialProperty.getRegion());
        objectStorageSecret.setAccessKeyId(objectStorageCredentialProperty.getAccessKeyId());
        objectStorageSecret.setAccessKeySecret(objectStorageCredentialProperty.getAccessKeySecret());
        credential.setSecret(SecretConvertor.toPersistString(objectStorageSecret, secretKey));
        return credential;
    }
}
