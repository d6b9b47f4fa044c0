/*
 * Handles keystore credentials through CredentialRepository. Their secret column holds
 * clusterName, tenantName, keystore and password fields written as key=value followed by '|', and
 * the duplicate check and the paged search match that text with SQL LIKE patterns. An update
 * decodes the stored secret with a key read from configuration, replaces only the password and
 * re-encodes it. Key rotation decodes the secret with an old primary key and re-encodes it with a
 * new one. Saves, updates and rotations run in transactions that roll back on any exception.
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
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class KeystoreCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // Example: if safeGetSecret returns "abc", the pattern becomes "abc|%", which matches
        // stored secrets of this target type that begin with "abc|". Escaping makes any % or _ in
        // the text match literally.
        String secret = credential.safeGetSecret();
        List<CredentialEntity> entities = credentialRepository.findByResourceTypeAndSecretLike(
                credential.getAccessTarget(), SqlUtils.escapeWildcards(secret) + "|%");
        // When several rows match, only the first is returned.
        return CollectionUtils.isEmpty(entities) ? Optional.empty() : Optional.of(entities.get(0));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CredentialEntity saveCredential(CredentialEntity credential) {
        // The write joins the caller's transaction or starts a new one, and the flush makes
        // constraint errors surface here so the transaction rolls back.
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition searchCondition,
            Pageable pageRequest) {
        // The search filters are ANDed with the not-deleted filter, so soft-deleted rows are
        // excluded from every page.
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
            predicates.add(criteriaBuilder.equal(root.get("accessTarget"),
                    searchCondition.getResourceType()));
            // The pattern starts as "%" and each given filter appends a fragment. For example,
            // clusterName "c1" and keystore "k" give "%clusterName=c1|%%keystore=k|%". The fields
            // must then appear in clusterName, tenantName, keystore order in the stored text.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(searchCondition.getClusterName())) {
                likeStr += "clusterName=" + searchCondition.getClusterName() + "|%";
            }
            if (StringUtils.isNotEmpty(searchCondition.getTenantName())) {
                likeStr += "%tenantName=" + searchCondition.getTenantName() + "|%";
            }
            if (StringUtils.isNotEmpty(searchCondition.getKeystore())) {
                likeStr += "%keystore=" + searchCondition.getKeystore() + "|%";
            }

            // With no cluster, tenant or keystore filter, the pattern stays "%", which matches any
            // non-null secret.
            predicates.add(criteriaBuilder.like(root.get("secret"), likeStr));

            String keyword = searchCondition.getKeyword();
            // Without a keyword, only the target type and the secret pattern apply.
            if (StringUtils.isEmpty(keyword)) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }

            keyword = SqlUtils.escapeWildcards(keyword);
            // The clusterName branch has no leading %, so it matches only secrets that begin with
            // "clusterName=". The tenantName and keystore branches find their field anywhere in
            // the text.
            Predicate predicate = criteriaBuilder.or(
                    criteriaBuilder.like(root.get("secret"), "clusterName=%" + keyword + "%"),
                    criteriaBuilder.like(root.get("secret"), "%tenantName=%" + keyword + "%"),
                    criteriaBuilder.like(root.get("secret"), "%keystore=%" + keyword + "%"));
            predicates.add(predicate);
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity updateCredential) {
        // An unknown id fails with COMMON_NOT_FOUND before the configuration key is read, and the
        // exception rolls back the transaction.
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND,
                CredentialEntity.class, credentialId);

        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        // The configured key is stored encoded. It is decoded with caesarBase64, and the result is
        // used both to read the current and incoming secrets and to write the merged one.
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);

        // A null description keeps the current one, while an empty string replaces it.
        if (updateCredential.getDescription() != null) {
            log.info("Update credential {} description to {}", credentialId,
                    updateCredential.getDescription());
            current.setDescription(updateCredential.getDescription());
        }

        // The incoming secret is parsed with the same key as the stored one, and only its non-null
        // password is copied. The stored clusterName, tenantName and keystore stay as they were.
        KeystoreSecret currentSecret = SecretConvertor.toKeystoreSecret(current.getSecret(),
                secretKey);
        String secret = updateCredential.getSecret();
        if (StringUtils.isNotEmpty(secret)) {
            log.info("Update credential {} password", credentialId);
            KeystoreSecret keystoreSecret =
                    SecretConvertor.toKeystoreSecret(secret, secretKey);
            if (keystoreSecret.getPassword() != null) {
                currentSecret.setPassword(keystoreSecret.getPassword());
            }
        }
        // The secret is rewritten and saved even when nothing changed.
        current.setSecret(SecretConvertor.toPersistString(currentSecret, secretKey));

        return credentialRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // The secret is decoded under the old primary key before it is encoded under the new one.
        // Any exception rolls back the whole rewrite.
        KeystoreSecret keystoreSecret = SecretConvertor.toKeystoreSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(keystoreSecret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
