/*
 * Stores and looks up log-service credentials through CredentialRepository. Listing narrows by
 * fields inside the stored secret string. Updates decode the stored secret with the key from the
 * ocp.credential.encrypt.secret_key property, change at most its access secret and write it back
 * re-encoded. recalculateCredential moves a secret from an old primary key to a new one, and every
 * write is flushed at once.
 */
package com.veldevel.ocp.service.credential.dao;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.annotation.Resource;
import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Credential store for log service projects. The same region, endpoint, project and access key is
 * one credential.
 */
@Slf4j
@Component
public class SlsCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // Prefix match: the stored secret must start with the escaped result of safeGetSecret
        // followed by '|'. The first row returned wins, and none gives an empty Optional.
        List<CredentialEntity> entities = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(credential.safeGetSecret()) + "|%");
        return entities.stream().findFirst();
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    /**
     * Filters on region, endpoint and access key when given; the keyword is looked for in the
     * name, the endpoint and the project.
     */
    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition, Pageable pageable) {
        Specification<CredentialEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            predicates.add(cb.equal(root.get("accessTarget"), condition.getResourceType()));
            predicates.add(cb.equal(root.get("deleted"), false));
            // One LIKE pattern holds all the given filters in the order region, endpoint, access
            // key, so the stored secret must hold them in that same order. Region "r1" with access
            // key "k" gives "%region=r1|%accessKey=k|%". With no filter the pattern stays "%",
            // which matches any non-null secret.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(condition.getRegion())) {
                likeStr += "region=" + SqlUtils.escapeWildcards(condition.getRegion()) + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getEndpoint())) {
                likeStr += "endpoint=" + SqlUtils.escapeWildcards(condition.getEndpoint()) + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getAccessKey())) {
                likeStr += "accessKey=" + SqlUtils.escapeWildcards(condition.getAccessKey()) + "|%";
            }
            predicates.add(cb.like(root.get("secret"), likeStr, '\\'));
            if (StringUtils.isNotEmpty(condition.getKeyword())) {
                String keyword = SqlUtils.escapeWildcards(condition.getKeyword());
                // The name must contain the keyword, or the secret must hold "endpoint=" or
                // "project=" with the keyword somewhere after it. An empty keyword adds no
                // condition.
                predicates.add(cb.or(cb.like(root.get("name"), "%" + keyword + "%", '\\'),
                        cb.like(root.get("secret"), "%endpoint=%" + keyword + "%", '\\'),
                        cb.like(root.get("secret"), "%project=%" + keyword + "%", '\\')));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return credentialRepository.findAll(spec, pageable);
    }

    /**
     * Only the description and the access secret change; a missing access secret keeps the stored
     * one.
     */
    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity update) {
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND, CredentialEntity.class, credentialId);
        // The property value is decrypted with Encryptors.caesarBase64, and the resulting key is
        // used both to read the stored secret and to write it back.
        String secretKey = Encryptors.caesarBase64().decrypt(
                propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key"));
        // The name is never changed here; a null description keeps the stored one.
        if (update.getDescription() != null) {
            current.setDescription(update.getDescription());
        }
        // The stored secret is decoded and re-encoded even when nothing in it changes. From the
        // new secret, only a non-empty access secret is taken; its other fields are ignored.
        SlsSecret currentSecret = SecretConvertor.toSlsSecret(current.getSecret(), secretKey);
        if (StringUtils.isNotEmpty(update.getSecret())) {
            SlsSecret newSecret = SecretConvertor.toSlsSecret(update.getSecret(), secretKey);
            if (StringUtils.isNotEmpty(newSecret.getAccessSecret())) {
                log.info("Update credential {} access secret", credentialId);
                currentSecret.setAccessSecret(newSecret.getAccessSecret());
            }
        }
        current.setSecret(SecretConvertor.toPersistString(currentSecret, secretKey));
        return credentialRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // Decodes under the old key and re-encodes under the new one; any exception rolls the
        // transaction back.
        SlsSecret secret = SecretConvertor.toSlsSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(secret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
