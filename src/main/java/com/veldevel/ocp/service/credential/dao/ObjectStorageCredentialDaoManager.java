/*
 * Stores, finds, pages and updates credentials whose secret is an ObjectStorageSecret, working on
 * CredentialEntity rows through CredentialRepository. The existence check is a LIKE prefix match
 * on the stored secret string. Searches combine LIKE patterns over its region, endpoint and
 * accessKeyId segments with a keyword match over name, endpoint and access key id.
 * updateCredential decodes with a key decrypted from the ocp.credential.encrypt.secret_key
 * property and changes only the description and the access key secret. recalculateCredential
 * re-encodes a secret from one caller-given key to another, and every write is saved with
 * saveAndFlush.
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
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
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

@Component
@Slf4j
public class ObjectStorageCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    /**
     * Supplies the encrypted key that updateCredential decrypts before it decodes any secret.
     */
    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // The stored secret must begin with this value and "|". The value passes through
        // escapeWildcards before "|%" is appended, so value e1 matches e1|... but not e10|... .
        String secret = credential.safeGetSecret();
        List<CredentialEntity> credentials = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(secret) + "|%");
        // Only the first match is returned, in the repository's result order.
        return CollectionUtils.isEmpty(credentials) ? Optional.empty() : Optional.of(credentials.get(0));
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition,
            Pageable pageable) {
        // Joins the search filters with the soft-delete filter, so deleted rows are excluded from
        // every page.
        Specification<CredentialEntity> spec = Specification.where(meetCondition(condition)).and(notDeleted());
        return credentialRepository.findAll(spec, pageable);
    }

    private Specification<CredentialEntity> notDeleted() {
        // The intersection cast makes the lambda Serializable as well as a Specification.
        return (Specification<CredentialEntity> & Serializable) (root, query, criteriaBuilder) -> criteriaBuilder
                .equal(root.get("deleted"), false);
    }

    /**
     * Builds one AND of resource-type equality, one LIKE over the filled-in secret segments and an
     * optional keyword OR.
     */
    protected static Specification<CredentialEntity> meetCondition(SearchCondition condition) {
        return (Specification<CredentialEntity> & Serializable) (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = Lists.newArrayList();
            predicates.add(criteriaBuilder.equal(root.get("accessTarget"), condition.getResourceType()));
            // Segments follow the order region, endpoint, access key, and LIKE needs them in that
            // order in the stored secret. For region r1 and access key a1 the pattern is
            // %%region=r1|%%accessKeyId=a1|%, where %% behaves like a single %. With no field set
            // the pattern stays %, which matches any secret.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(condition.getRegion())) {
                likeStr += "%region=" + condition.getRegion() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getEndpoint())) {
                likeStr += "%endpoint=" + condition.getEndpoint() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getAccessKey())) {
                likeStr += "%accessKeyId=" + condition.getAccessKey() + "|%";
            }
            predicates.add(criteriaBuilder.like(root.get("secret"), likeStr));
            String keyword = condition.getKeyword();
            if (StringUtils.isEmpty(keyword)) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }
            // The escaped keyword is matched against the name, endpoint and accessKeyId with
            // backslash as escape character; the region is not searched by keyword.
            keyword = SqlUtils.escapeWildcards(keyword);
            Predicate predicate = criteriaBuilder.or(criteriaBuilder.like(root.get("name"), "%" + keyword + "%", '\\'),
                    criteriaBuilder.like(root.get("secret"), "%endpoint=%" + keyword + "%", '\\'),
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
        // The property holds the key encrypted; decrypting it gives the key used both to read and
        // to rewrite the secret.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        // A null description keeps the stored one, but an empty string is applied.
        if (credential.getDescription() != null) {
            log.info("Update credential {} description to {}", credentialId, credential.getDescription());
            current.setDescription(credential.getDescription());
        }
        // Only the access key secret is taken from the incoming secret. Its region, endpoint and
        // access key id are parsed but ignored.
        ObjectStorageSecret currentSecret = SecretConvertor.toObjectStorageSecret(current.getSecret(), secretKey);
        String secret = credential.getSecret();
        if (StringUtils.isNotEmpty(secret)) {
            log.info("Update credential {} accessKeySecret", credentialId);
            ObjectStorageSecret newSecret = SecretConvertor.toObjectStorageSecret(secret, secretKey);
            // Both null and empty values leave the stored access key secret in place.
            if (StringUtils.isNotEmpty(newSecret.getAccessKeySecret())) {
                currentSecret.setAccessKeySecret(newSecret.getAccessKeySecret());
            }
        }
        // The secret is re-encoded and saved even when nothing changed.
        current.setSecret(SecretConvertor.toPersistString(currentSecret, secretKey));
        return credentialRepository.saveAndFlush(current);
    }

    /**
     * Re-encodes a row's secret from oldSecret to newSecret in place. rollbackFor Exception makes
     * checked exceptions roll back too.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity entity, String oldSecret, String newSecret) {
        ObjectStorageSecret secret = SecretConvertor.toObjectStorageSecret(entity.getSecret(), oldSecret);
        entity.setSecret(SecretConvertor.toPersistString(secret, newSecret));
        credentialRepository.saveAndFlush(entity);
    }
}
