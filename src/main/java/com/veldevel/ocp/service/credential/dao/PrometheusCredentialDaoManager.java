/*
 * Stores and looks up Prometheus credentials through CredentialRepository. The duplicate lookup
 * matches on the leading part of the stored secret. Listing filters by resource type, deletion and
 * an optional keyword. Updates patch the loaded row, and recalculateCredential re-encodes a secret
 * under a new primary key. Every write goes through saveAndFlush, so it reaches the database at
 * once.
 */
package com.veldevel.ocp.service.credential.dao;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.PrometheusSecret;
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
 * Credential store for Prometheus integrations: one credential per address and port.
 */
@Slf4j
@Component
public class PrometheusCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // Prefix match: the stored secret must start with what safeGetSecret returns, passed
        // through SqlUtils.escapeWildcards, followed by '|'. For "x" the pattern is "x|%", which
        // matches "x|y" but not "xz|y". The credential's accessTarget is used as the resource
        // type.
        List<CredentialEntity> entities = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(credential.safeGetSecret()) + "|%");
        // When several rows match, the first one the repository returns wins; none gives an empty
        // Optional.
        return entities.stream().findFirst();
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    /**
     * The keyword is looked for in the name and the address.
     */
    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition, Pageable pageable) {
        Specification<CredentialEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            predicates.add(cb.equal(root.get("accessTarget"), condition.getResourceType()));
            predicates.add(cb.equal(root.get("deleted"), false));
            // With a null or empty keyword, only the type and not-deleted filters apply. Otherwise
            // the name must contain the keyword, or the secret must begin with "address=" and hold
            // the keyword somewhere after it: keyword "9090" matches the name "prom-9090". '\\' is
            // the escape character of these LIKE patterns.
            if (StringUtils.isNotEmpty(condition.getKeyword())) {
                String keyword = SqlUtils.escapeWildcards(condition.getKeyword());
                predicates.add(cb.or(cb.like(root.get("name"), "%" + keyword + "%", '\\'),
                        cb.like(root.get("secret"), "address=%" + keyword + "%", '\\')));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return credentialRepository.findAll(spec, pageable);
    }

    /**
     * Name and description change when given; a given secret replaces the stored one whole (the
     * callers always pass every field of it).
     */
    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity update) {
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        // The require call with COMMON_NOT_FOUND guards the field reads below against an unknown
        // id.
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND, CredentialEntity.class, credentialId);
        // Only null is skipped, so an empty name is written as given.
        if (update.getName() != null) {
            current.setName(update.getName());
        }
        if (update.getDescription() != null) {
            current.setDescription(update.getDescription());
        }
        // A null or empty secret keeps the stored one.
        if (StringUtils.isNotEmpty(update.getSecret())) {
            log.info("Update credential {} secret", credentialId);
            current.setSecret(update.getSecret());
        }
        return credentialRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // The secret is decoded with the old key before it is encoded with the new one. The
        // transaction rolls back on any exception, leaving the stored secret under the old key.
        PrometheusSecret secret = SecretConvertor.toPrometheusSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(secret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
