/*
 * Maps ES credentials whose secret holds a URL, username and password, serialized through
 * SecretConvertor with the caller's key. No access rows are created, unlike the cluster- or
 * host-bound mappers. Create, modify and validate build progressively smaller entities and share
 * attachSecret for the secret.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.EsCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class EsCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        // The target type is fixed to ES rather than read from the entity's stored access target.
        credential.setTargetType(AccessTargetType.ES);
        EsSecret esSecret = SecretConvertor.toEsSecret(entity.getSecret(), secretKey);
        credential.setEsSecret(esSecret);
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        // Unlike the mappers that generate a UUID, this one keeps the name supplied in the
        // request.
        credential.setName(param.getName());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        credential.setDeleted(false);
        return attachSecret(credential, param.getEsCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        // The modify entity carries no id or name, only the description, the target type and a
        // fully rebuilt secret, so every secret field must be resent.
        CredentialEntity credential = new CredentialEntity();
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getEsCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getEsCredentialProperty(), secretKey);
    }

    /**
     * This replaces any existing secret on the entity and adds no access rows.
     */
    private CredentialEntity attachSecret(CredentialEntity credential, EsCredentialProperty property, String secretKey) {
        EsSecret esSecret = new EsSecret();
        esSecret.setUrl(property.getUrl());
        esSecret.setUsername(property.getUsername());
        esSecret.setPassword(property.getPassword());
        credential.setSecret(SecretConvertor.toPersistString(esSecret, secretKey));
        return credential;
    }
}
