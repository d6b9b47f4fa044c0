/*
 * Defines storage for credentials of each access target type, plus a static registry that picks
 * the Spring bean handling a given type. Callers resolve an implementation with getDaoManager and
 * then use its lookup, save, paging, update and key-rotation methods on that type's credentials.
 */
package com.veldevel.ocp.service.credential.dao;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CredentialDaoManager {

    /**
     * Maps each access target type to its handler class. OB, OB_PROXY and BINLOG_SERVICE share
     * ObCredentialDaoManager. Guava's builder rejects a duplicate key when build() runs, so each
     * type can be listed only once.
     */
    ImmutableMap<AccessTargetType, Class<? extends CredentialDaoManager>> MANAGER_TYPE = ImmutableMap.
            <AccessTargetType, Class<? extends CredentialDaoManager>>builder()
            .put(AccessTargetType.OB, ObCredentialDaoManager.class)
            .put(AccessTargetType.OB_PROXY, ObCredentialDaoManager.class)
            .put(AccessTargetType.BINLOG_SERVICE, ObCredentialDaoManager.class)
            .put(AccessTargetType.HOST, SshCredentialDaoManager.class)
            .put(AccessTargetType.AGENT, AgentCredentialDaoManager.class)
            .put(AccessTargetType.KEYSTORE, KeystoreCredentialDaoManager.class)
            .put(AccessTargetType.SLS, SlsCredentialDaoManager.class)
            .put(AccessTargetType.ES, EsCredentialDaoManager.class)
            .put(AccessTargetType.KMS, KmsCredentialDaoManager.class)
            .put(AccessTargetType.PROMETHEUS, PrometheusCredentialDaoManager.class)
            .put(AccessTargetType.OBJECT_STORAGE, ObjectStorageCredentialDaoManager.class)
            .build();

    Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential);

    CredentialEntity saveCredential(CredentialEntity credential);

    Page<CredentialEntity> listCredentialsPagination(SearchCondition searchCondition, Pageable pageRequest);

    CredentialEntity updateCredential(Long credentialId, CredentialEntity credential);

    /**
     * Implementations decode the stored secret with oldPrimaryKey, re-encode it with newPrimaryKey
     * and persist the entity.
     */
    void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey);

    static CredentialDaoManager getDaoManager(AccessTargetType resourceType) {
        // A type with no entry makes the map lookup return null, and that null is what gets passed
        // to BeanUtils.getBean.
        return BeanUtils.getBean(MANAGER_TYPE.get(resourceType));
    }
}
