/*
 * Converts Prometheus credentials between CredentialEntity and the Credential model. Create,
 * modify and validate requests each set their own subset of entity fields. They then pass the
 * PrometheusCredentialProperty to attachSecret, which copies eight fields into a PrometheusSecret,
 * stores it as a SecretConvertor string under secretKey and sets the access list to empty.
 * mapToModel decodes that string with the key it is given and reports the PROMETHEUS target type.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.PrometheusSecret;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.PrometheusCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PrometheusCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity credentialEntity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(credentialEntity.getId());
        credential.setName(credentialEntity.getName());
        credential.setDescription(credentialEntity.getDescription());
        // The target type is the fixed PROMETHEUS constant rather than the entity's stored access
        // target.
        credential.setTargetType(AccessTargetType.PROMETHEUS);
        PrometheusSecret secret = SecretConvertor.toPrometheusSecret(credentialEntity.getSecret(), secretKey);
        credential.setPrometheusSecret(secret);
        return credential;
    }

    /**
     * New credentials get deleted set to false. No id is set here.
     */
    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setName(param.getName());
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        credentialEntity.setDeleted(false);
        return attachSecret(credentialEntity, param.getPrometheusCredentialProperty(), secretKey);
    }

    /**
     * Modify carries the credential id, the name and deleted set to false. It always rebuilds the
     * secret, so the request must include a property even when only the name or description
     * changes, because attachSecret reads it without a null check.
     */
    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setId(param.getCredentialId());
        credentialEntity.setName(param.getName());
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());
        credentialEntity.setDeleted(false);
        return attachSecret(credentialEntity, param.getPrometheusCredentialProperty(), secretKey);
    }

    /**
     * Only the target type and the secret are set for validation; id, name and the deleted flag
     * stay unset.
     */
    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        credentialEntity.setAccessTarget(param.getTargetType());
        return attachSecret(credentialEntity, param.getPrometheusCredentialProperty(), secretKey);
    }

    private CredentialEntity attachSecret(CredentialEntity credential,
        PrometheusCredentialProperty prometheusCredentialProperty, String secretKey) {
        PrometheusSecret prometheusSecret = new PrometheusSecret();
        prometheusSecret.setUsername(prometheusCredentialProperty.getUsername());
        prometheusSecret.setPassword(prometheusCredentialProperty.getPassword());
        // Both password and raw password are copied as given; this mapper does not derive one from
        // the other.
        prometheusSecret.setRawPassword(prometheusCredentialProperty.getRawPassword());
        prometheusSecret.setAddress(prometheusCredentialProperty.getAddress());
        prometheusSecret.setPort(prometheusCredentialProperty.getPort());
        prometheusSecret.setAuthUserName(prometheusCredentialProperty.getAuthUserName());
        prometheusSecret.setAuthPassword(prometheusCredentialProperty.getAuthPassword());
        prometheusSecret.setStatus(prometheusCredentialProperty.getStatus());
        credential.setSecret(SecretConvertor.toPersistString(prometheusSecret, secretKey));
        // Every path through this method sets accesses to an empty list, not null. As a result,
        // entities built by this mapper carry no access entries.
        credential.setAccesses(Collections.emptyList());
        return credential;
    }
}
