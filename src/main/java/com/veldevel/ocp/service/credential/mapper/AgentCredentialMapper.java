/*
 * Converts agent credentials between stored entities and the API model. Create and validate
 * requests share attachSecret. It builds an AgentSecret, serializes it with SecretConvertor under
 * the caller's secret key, and adds one access row that points at the host id. Reading reverses
 * this and takes the host id from the first access row. Only creation assigns a random UUID name
 * and clears the deleted flag, and modification always throws.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AgentCredentialMapper implements CredentialMapper {

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(AccessTargetType.AGENT);

        // The secret is decoded first so that the host id from the access row can overwrite the
        // one stored inside it. With no access rows, the decoded value stays.
        AgentSecret agentSecret = SecretConvertor.toAgentSecret(entity.getSecret(), secretKey);
        if (CollectionUtils.isNotEmpty(entity.getAccesses())) {
            agentSecret.setHostId(entity.getAccesses().get(0).getTargetId());
        }
        credential.setAgentSecret(agentSecret);
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        // The request's own name is ignored; every new agent credential gets a fresh random UUID
        // string as its name.
        credential.setName(UUID.randomUUID().toString());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        credential.setDeleted(false);
        return attachSecret(credential, param.getAgentCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        // Modifying agent credentials is not supported, so any caller of this overload must expect
        // this exception.
        throw new NotImplementedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        // Validation builds an entity that is never given a name, description or deleted flag; it
        // carries only the target type, the secret and the access row.
        CredentialEntity credential = new CredentialEntity();
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getAgentCredentialProperty(), secretKey);
    }

    private CredentialEntity attachSecret(CredentialEntity credential,
                                          AgentCredentialProperty property,
                                          String secretKey) {
        AgentSecret agentSecret = new AgentSecret();
        agentSecret.setAuthType(property.getAuthType());
        agentSecret.setUsername(property.getUsername());
        agentSecret.setPassword(property.getPassword());
        // The host id is written both into the secret and into the access row, and mapToModel
        // later prefers the access row's copy.
        agentSecret.setHostId(property.getHostId());
        credential.setSecret(SecretConvertor.toPersistString(agentSecret, secretKey));
        CredentialAccessEntity accessEntity = new CredentialAccessEntity();
        accessEntity.setTargetId(property.getHostId());
        // A singleton list is immutable, so code that adds accesses to this entity later must
        // replace the list rather than modify it.
        credential.setAccesses(Collections.singletonList(accessEntity));
        return credential;
    }
}
