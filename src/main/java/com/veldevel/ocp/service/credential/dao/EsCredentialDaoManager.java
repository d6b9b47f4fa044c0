/*
 * Handles credentials of the ES target type through CredentialRepository. Their secret column
 * holds fields written as key=value followed by '|', and both the duplicate check and the paged
 * search match that text with SQL LIKE patterns. An update decodes the stored secret with a key
 * read from configuration, merges in a new password and re-encodes it. Key rotation decodes the
 * secret with an old primary key and re-encodes it with a new one.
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
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.annotation.Resource;
import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class EsCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // Example: if safeGetSecret returns "abc", the pattern becomes "abc|%". It matches stored
        // secrets of this target type that start with "abc|". Escaping makes any % or _ in the
        // text match literally.
        String secret = credential.safeGetSecret();
        List<CredentialEntity> entities = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(secret) + "|%");
        // When several rows match, only the first is returned.
        return CollectionUtils.isEmpty(entities) ? Optional.empty() : Optional.of(entities.get(0));
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition searchCondition,
            Pageable pageRequest) {
        // The search filters are ANDed with the not-deleted filter, so soft-deleted rows never
        // appear in a page.
        Specification<CredentialEntity> spec = Specification.where(meetCondition(searchCondition))
                .and(notDeleted());
        return credentialRepository.findAll(spec, pageRequest);
    }

    private Specification<CredentialEntity> notDeleted() {
        return (root, query, criteriaBuilder) -> {
            return criteriaBuilder.equal(root.get("deleted"), false);
        };
    }

    protected static Specification<CredentialEntity> meetCondition(SearchCondition searchCondition) {
        return (root, query, criteriaBuilder) -> {

            List<Predicate> predicates = Lists.newArrayList();
            predicates.add(
                    criteriaBuilder.equal(root.get("accessTarget"), searchCondition.getResourceType()));
            // The pattern starts as "%", so with no url and no username it matches any non-null
            // secret. Each given filter appends a fragment. For example, url "a" and username "b"
            // give "%url=a|%%username=b|%", which also requires url to come before username in the
            // stored text.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(searchCondition.getUrl())) {
                likeStr += "url=" + SqlUtils.escapeWildcards(searchCondition.getUrl()) + "|%";
            }
            if (StringUtils.isNotEmpty(searchCondition.getUsername())) {
                likeStr += "%username=" + SqlUtils.escapeWildcards(searchCondition.getUsername()) + "|%";
            }

            // Backslash is declared as the escape character so that the escapes added by
            // escapeWildcards make % and _ match literally.
            predicates.add(criteriaBuilder.like(root.get("secret"), likeStr, '\\'));

            String keyword = searchCondition.getKeyword();
            // Without a keyword, only the target type and the secret pattern apply.
            if (StringUtils.isEmpty(keyword)) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }

            keyword = SqlUtils.escapeWildcards(keyword);
            // The keyword matches if it appears anywhere in the name, anywhere after a leading
            // "url=", or anywhere after a "username=" field. Because the url pattern has no
            // leading %, that branch matches only secrets that begin with url=.
            Predicate predicate = criteriaBuilder.or(
                    criteriaBuilder.like(root.get("name"), "%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "url=%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "%username=%" + keyword + "%", '\\'));
            predicates.add(predicate);
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity updateCredential) {
        // An unknown id fails through ExceptionUtils.require with COMMON_NOT_FOUND before the
        // configuration key is read.
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND,
                CredentialEntity.class, credentialId);

        // The configured key is stored encoded. It is decoded with caesarBase64, and the result is
        // used both to read and to rewrite secrets below.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);

        // A null description leaves the current one in place, while an empty string still replaces
        // it.
        if (updateCredential.getDescription() != null) {
            log.info("Update credential {} description to {}", credentialId,
                    updateCredential.getDescription());
            current.setDescription(updateCredential.getDescription());
        }

        // The incoming secret is parsed with the same key as the stored one, and only its password
        // is copied. Every other stored field is kept, and a null password leaves the old password
        // unchanged.
        EsSecret currentSecret = SecretConvertor.toEsSecret(current.getSecret(), secretKey);
        String secret = updateCredential.getSecret();
        if (StringUtils.isNotEmpty(secret)) {
            log.info("Update credential {} password", credentialId);
            EsSecret esSecret = SecretConvertor.toEsSecret(secret, secretKey);
            if (esSecret.getPassword() != null) {
                currentSecret.setPassword(esSecret.getPassword());
            }
        }

        // The secret is re-encoded and saved even when neither the description nor the password
        // changed.
        current.setSecret(SecretConvertor.toPersistString(currentSecret, secretKey));

        return credentialRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // Decoding under the old key has to happen before re-encoding under the new one. The
        // transaction rolls back on any exception, so a failed save writes nothing.
        EsSecret esSecret = SecretConvertor.toEsSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(esSecret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
