/*
 * Stores and looks up credentials for agent targets through CredentialRepository, keyed by the
 * host id held in a credential's first access entry. A lookup finds an existing agent credential
 * for that host, a save writes through to the database at once, and key rotation rewrites the
 * stored secret under a new primary key.
 */
package com.veldevel.ocp.service.credential.dao;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotImplementedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AgentCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credentialEntity) {
        List<CredentialAccessEntity> accesses = credentialEntity.getAccesses();
        // A null or empty access list leaves no host to match, so the lookup returns empty without
        // querying the repository.
        if (CollectionUtils.isNotEmpty(accesses)) {
            // Only the first access entry is read, and its target id is used as the resource id in
            // an AGENT-typed search.
            Long hostId = accesses.get(0).getTargetId();
            List<CredentialEntity> entities = credentialRepository.findAllByResources(
                    AccessTargetType.AGENT, Collections.singletonList(hostId));
            // When several credentials match the host, the first one the repository returns is
            // used.
            return CollectionUtils.isEmpty(entities) ? Optional.empty() : Optional.of(entities.get(0));
        }
        return Optional.empty();
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        // saveAndFlush sends the insert or update to the database immediately, so generated ids
        // and constraint errors appear inside this call.
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition searchCondition, Pageable pageRequest) {
        throw new NotImplementedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity credential) {
        throw new NotImplementedException(ErrorCodes.COMMON_NOT_IMPLEMENTED);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // The stored secret must be read under the key it was written with before it is rewritten
        // under the new key, so these two steps cannot swap. The method rolls back on any
        // exception, so a failed save commits nothing.
        AgentSecret agentSecret = SecretConvertor.toAgentSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(agentSecret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
