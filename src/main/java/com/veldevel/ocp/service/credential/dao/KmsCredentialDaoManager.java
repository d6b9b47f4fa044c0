/*
 * Stores, finds, pages and updates credentials whose secret is a KMS secret, working on
 * CredentialEntity rows through CredentialRepository. Existence checks and searches treat the
 * persisted secret as text and match it with SQL LIKE patterns built from key=value| segments.
 * Updates and re-encryption decode it into a KmsSecret with SecretConvertor and then write it
 * back. updateCredential gets its key by decrypting the ocp.credential.encrypt.secret_key
 * property, while recalculateCredential takes the old and new keys from the caller. Every write
 * goes through saveAndFlush, so changes are flushed before the method returns.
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
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.annotation.Resource;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring component implementing CredentialDaoManager for KMS secrets; it keeps no state of its own
 * beyond the two injected services.
 */
@Component
@Slf4j
public class KmsCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    /**
     * Supplies the encrypted key that updateCredential decrypts before it decodes or re-encodes
     * any secret.
     */
    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {

        // The stored secret must begin with this value followed by "|". The value passes through
        // escapeWildcards before "|%" is appended, so the query is a prefix match: value k1 gives
        // pattern k1|%, which matches k1|... but not k10|... .
        String secret = credential.safeGetSecret();
        List<CredentialEntity> credentials = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(secret) + "|%");
        // Only the first match is returned; when several rows match, the choice follows the
        // repository's result order.
        return CollectionUtils.isEmpty(credentials) ? Optional.empty() : Optional.of(credentials.get(0));
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition,
            Pageable pageable) {
        // Joins the search filters with the soft-delete filter, so rows flagged deleted are left
        // out of every page.
        Specification<CredentialEntity> spec = Specification.where(meetCondition(condition)).and(notDeleted());
        return credentialRepository.findAll(spec, pageable);
    }

    private Specification<CredentialEntity> notDeleted() {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<CredentialEntity> & Serializable) (root, query, criteriaBuilder) -> criteriaBuilder
                .equal(root.get("deleted"), false);
    }

    /**
     * Builds one AND of three parts: resource-type equality, a single LIKE on secret that carries
     * every non-empty KMS field, and, when a keyword is given, an OR of keyword matches.
     */
    protected static Specification<CredentialEntity> meetCondition(SearchCondition condition) {
        return (Specification<CredentialEntity> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = Lists.newArrayList();
            predicates.add(criteriaBuilder.equal(root.get("accessTarget"), condition.getResourceType()));
            // Segments are appended in a fixed order and LIKE matches them left to right, so they
            // must appear in the stored secret in that same order. Each value ends in "|". For
            // provider p1 and region r1 the pattern is %kmsProvider=p1|%%region=r1|%. With no
            // field set it stays %, which matches any secret.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(condition.getKmsProvider())) {
                likeStr += "kmsProvider=" + condition.getKmsProvider() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getKmsCmkId())) {
                likeStr += "%cmkId=" + condition.getKmsCmkId() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getKmsEndpoint())) {
                likeStr += "%kmsEndpoint=" + condition.getKmsEndpoint() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getKmsAccessKeyId())) {
                likeStr += "%accessKeyId=" + condition.getKmsAccessKeyId() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getKmsAccessKeySecretVersion())) {
                likeStr += "%accessKeySecretVersion=" + condition.getKmsAccessKeySecretVersion() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getKmsRegion())) {
                likeStr += "%region=" + condition.getKmsRegion() + "|%";
            }
            predicates.add(criteriaBuilder.like(root.get("secret"), likeStr));
            String keyword = condition.getKeyword();
            if (StringUtils.isEmpty(keyword)) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }
            // The keyword is escaped before it is embedded, and each LIKE below names backslash as
            // its escape character so those escapes apply.
            keyword = SqlUtils.escapeWildcards(keyword);
            // A row matches the keyword through its name or through one of four secret fields. The
            // provider branch has no leading %, so it only matches secrets that begin with
            // kmsProvider=. The %field=% form lets the keyword sit anywhere after that field name.
            Predicate predicate = criteriaBuilder.or(criteriaBuilder.like(root.get("name"), "%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "kmsProvider=%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "%cmkId=%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "%kmsEndpoint=%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "%accessKeyId=%" + keyword + "%", '\\'));
            predicates.add(predicate);
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity credential) {
        // A missing id fails in ExceptionUtils.require with COMMON_NOT_FOUND before the key
        // property is read.
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND, CredentialEntity.class, credentialId);
        // The property holds the key in encrypted form; decrypting it yields the key
        // SecretConvertor needs both to read the stored secret and to rewrite it.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        // A null description leaves the stored one unchanged, but an empty string is still
        // applied.
        if (credential.getDescription() != null) {
            log.info("Update kms credential {} description to {}", credentialId, credential.getDescription());
            current.setDescription(credential.getDescription());
        }
        // Only the access key secret is copied from the incoming secret. Its other KMS fields are
        // parsed but ignored, so provider, endpoint, region and the rest stay as stored.
        KmsSecret currentSecret = SecretConvertor.toKmsSecret(current.getSecret(), secretKey);
        String secret = credential.getSecret();
        if (StringUtils.isNotEmpty(secret)) {
            log.info("Update kms credential {} secret", credentialId);
            KmsSecret kmsSecret = SecretConvertor.toKmsSecret(secret, secretKey);
            if (kmsSecret.getAccessKeySecret() != null) {
                currentSecret.setAccessKeySecret(kmsSecret.getAccessKeySecret());
            }
        }
        // The secret is re-encoded and saved even when nothing changed, so every successful call
        // flushes the row.
        current.setSecret(SecretConvertor.toPersistString(currentSecret, secretKey));
        return credentialRepository.saveAndFlush(current);
    }

    /**
     * Re-encodes a row's secret from one key to another by decoding with oldSecret and encoding
     * with newSecret. The passed entity is changed in place, and rollbackFor Exception makes
     * checked exceptions roll back as well.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity entity, String oldSecret, String newSecret) {
        KmsSecret secret = SecretConvertor.toKmsSecret(entity.getSecret(), oldSecret);
        entity.setSecret(SecretConvertor.toPersistString(secret, newSecret));
        credentialRepository.saveAndFlush(entity);
    }
}
