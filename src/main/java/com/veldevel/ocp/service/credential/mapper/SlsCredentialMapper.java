/*
 * Converts Sls credentials between CredentialEntity and the Credential model. Create, modify and
 * validate each set some entity fields and then hand the SlsCredentialProperty to attachSecret.
 * attachSecret copies region, endpoint, project and access key pair into an SlsSecret and stores
 * it as a SecretConvertor string under secretKey. mapToModel decodes it with the key it is given
 * and reports the fixed SLS target type.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SlsCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SlsCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity credentialEntity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(credentialEntity.getId());
        credential.setName(credentialEntity.getName());
        credential.setDescription(credentialEntity.getDescription());
        // The target type comes from the SLS constant, not from the entity's stored access target.
        credential.setTargetType(AccessTargetType.SLS);
        SlsSecret secret = SecretConvertor.toSlsSecret(credentialEntity.getSecret(), secretKey);
        credential.setSlsSecret(secret);
        return credential;
    }

    /**
     * New credentials start with deleted set to false; the property is required, as attachSecret
     * reads it without a null check.
     */
    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setName(param.getName());
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        credentialEntity.setDeleted(false);
        return attachSecret(credentialEntity, param.getSlsCredentialProperty(), secretKey);
    }

    /**
     * Modify sets only description and target type before the secret; name, id and the deleted
     * flag are not carried. The secret is always rebuilt, so the request must include a property.
     */
    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        return attachSecret(credentialEntity, param.getSlsCredentialProperty(), secretKey);
    }

    /**
     * Validation sets only the target type and the secret.
     */
    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setAccessTarget(param.getTargetType());
        return attachSecret(credentialEntity, param.getSlsCredentialProperty(), secretKey);
    }

    /**
     * Unlike the Prometheus and Ssh mappers, this method leaves the entity's accesses untouched.
     */
    private CredentialEntity attachSecret(CredentialEntity credential,
        SlsCredentialProperty slsCredentialProperty, String secretKey) {
        SlsSecret slsSecret = new SlsSecret();
        slsSecret.setRegion(slsCredentialProperty.getRegion());
        slsSecret.setEndpoint(slsCredentialProperty.getEndpoint());
        slsSecret.setProject(slsCredentialProperty.getProject());
        slsSecret.setAccessKey(slsCredentialProperty.getAccessKey());
        slsSecret.setAccessSecret(slsCredentialProperty.getAccessSecret());
        credential.setSecret(SecretConvertor.toPersistString(slsSecret, secretKey));
        return credential;
    }
}
