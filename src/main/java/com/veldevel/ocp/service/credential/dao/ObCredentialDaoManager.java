/*
 * Stores, finds, pages and updates credentials whose secret is an ObJdbcSecret, working on
 * CredentialEntity rows through CredentialRepository. Existence checks either filter one cluster's
 * OB credentials in memory or use a LIKE prefix query. Searches build LIKE patterns from the
 * clusterName, tenantName and username segments of the stored secret string, and they also accept
 * a keyword in username@tenant form. updateCredential decodes with a key decrypted from the
 * ocp.credential.encrypt.secret_key property and changes only the description and password.
 * recalculateCredential re-encodes a secret from one caller-given key to another.
 */
package com.veldevel.ocp.service.credential.dao;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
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
public class ObCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;
    /**
     * Supplies the encrypted key that updateCredential decrypts before handling secrets.
     */
    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        List<CredentialEntity> credentials = null;
        String secret = credential.safeGetSecret();
        // When the credential carries accesses, only the first access's target id is used as the
        // cluster id; later accesses are ignored.
        if (CollectionUtils.isNotEmpty(credential.getAccesses())) {
            Long clusterId = credential.getAccesses().get(0).getTargetId();
            // Candidates are all OB credentials bound to that cluster, filtered in Java with
            // contains(secret + "|"). The value may therefore sit anywhere in the stored secret,
            // not only at its start, and LIKE escaping does not apply. The trailing "|" keeps u1
            // from matching a u10 segment.
            credentials = credentialRepository.findByAccessTargetAndTargetId(AccessTargetType.OB, clusterId).stream()
                    .filter(c -> c.getSecret().contains(secret + "|"))
                    .toList();
        } else {
            // Without accesses, the lookup falls back to a LIKE prefix match on the escaped value
            // plus "|" within the credential's resource type.
            credentials = credentialRepository.findByResourceTypeAndSecretLike(credential.getAccessTarget(),
                    SqlUtils.escapeWildcards(secret) + "|%");
        }
        // Only the first match is returned, whichever branch produced the list.
        return CollectionUtils.isEmpty(credentials) ? Optional.empty() : Optional.of(credentials.get(0));
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition,
            Pageable pageable) {
        // Joins the search filters with the soft-delete filter, so deleted rows never appear in a
        // page.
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
            // Segments follow the fixed order cluster, tenant, username, and LIKE requires them in
            // that order in the stored secret. For cluster c1 and tenant t1 the pattern is
            // %clusterName=c1|%%tenantName=t1|%. Only the username value goes through
            // escapeWildcards, which is why backslash is declared as the escape character.
            String likeStr = "%";
            if (StringUtils.isNotEmpty(condition.getClusterName())) {
                likeStr += "clusterName=" + condition.getClusterName() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getTenantName())) {
                likeStr += "%tenantName=" + condition.getTenantName() + "|%";
            }
            if (StringUtils.isNotEmpty(condition.getUsername())) {
                likeStr += "%username=" + SqlUtils.escapeWildcards(condition.getUsername()) + "|%";
            }
            predicates.add(criteriaBuilder.like(root.get("secret"), likeStr, '\\'));
            String keyword = condition.getKeyword();
            if (StringUtils.isEmpty(keyword)) {
                return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
            }
            // The escaped keyword is matched against cluster, tenant and username values. The
            // cluster branch has no leading %, so it only matches secrets that begin with
            // clusterName=.
            keyword = SqlUtils.escapeWildcards(keyword);
            Predicate predicate = criteriaBuilder
                    .or(criteriaBuilder.like(root.get("secret"), "clusterName=%" + keyword + "%", '\\'),
                            criteriaBuilder.like(root.get("secret"), "%tenantName=%" + keyword + "%", '\\'),
                            criteriaBuilder.like(root.get("secret"), "%username=%" + keyword + "%", '\\'));
            // A keyword containing @ can also match user and tenant together. For root@sys the
            // code ORs in an AND of username=%root| and tenantName=sys%, so the username value
            // must end with root and the tenant name must begin with sys.
            if (keyword.contains("@")) {
                // keyword in the form username@tenant
                Pair<String, String> pair = getUsernameTenantNamePredicate(keyword);
                predicate = criteriaBuilder.or(predicate, criteriaBuilder.and(
                        criteriaBuilder.like(root.get("secret"), "%username=%" + pair.getLeft() + "|%"),
                        criteriaBuilder.like(root.get("secret"), "%tenantName=" + pair.getRight() + "%")));
            }
            predicates.add(predicate);
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }

    protected static Pair<String, String> getUsernameTenantNamePredicate(String keyword) {
        String[] usernameAndTenant = keyword.split("@");
        String username = usernameAndTenant[0];
        String tenant = "";
        if (usernameAndTenant.length >= 2) {
            tenant = usernameAndTenant[1];
        }
        return Pair.of(username, tenant);
    }

    @Override
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity updateCredential) {
        // A missing id fails in ExceptionUtils.require with COMMON_NOT_FOUND before the key
        // property is read.
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND, CredentialEntity.class, credentialId);
        // The property is stored encrypted; decrypting it yields the key used both to decode and
        // to re-encode the secret.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        // A null description keeps the stored one, but an empty string is applied.
        if (updateCredential.getDescription() != null) {
            log.info("Update credential {} description to {}", credentialId, updateCredential.getDescription());
            current.setDescription(updateCredential.getDescription());
        }
        // Only the password is copied from the incoming secret. Cluster, tenant and username in it
        // are parsed but ignored, and a null password keeps the stored one.
        ObJdbcSecret currentSecret = SecretConvertor.toObJdbcSecret(current.getSecret(), secretKey);
        String secret = updateCredential.getSecret();
        if (StringUtils.isNotEmpty(secret)) {
            log.info("Update credential {} password", credentialId);
            ObJdbcSecret jdbcSecret = SecretConvertor.toObJdbcSecret(secret, secretKey);
            if (jdbcSecret.getPassword() != null) {
                currentSecret.setPassword(jdbcSecret.getPassword());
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
        ObJdbcSecret secret = SecretConvertor.toObJdbcSecret(entity.getSecret(), oldSecret);
        entity.setSecret(SecretConvertor.toPersistString(secret, newSecret));
        credentialRepository.saveAndFlush(entity);
    }
}
