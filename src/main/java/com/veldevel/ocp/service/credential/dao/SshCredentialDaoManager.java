/*
 * Stores and queries SSH login credentials whose access target is HOST, reading and writing them
 * through the shared credential repository. Lookups and the paged listing build JPA specifications
 * that always pin the target to HOST. The paged listing also drops rows flagged deleted. Updates
 * merge the caller's entity into the stored one. The login secret is reparsed with a key, which is
 * taken from a property and decrypted on each update. The re-encryption path moves a stored secret
 * from one key to another and saves it straight away.
 */
package com.veldevel.ocp.service.credential.dao;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.sql.SqlUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;

import jakarta.annotation.Resource;
import jakarta.persistence.criteria.Predicate;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Credential store for hosts (SSH logins). A host credential is known by its name; its accesses
 * are the hosts it logs in to.
 */
@Slf4j
@Component
public class SshCredentialDaoManager implements CredentialDaoManager {

    @Resource
    private CredentialRepository credentialRepository;

    @Resource
    private PropertyService propertyService;

    @Override
    public Optional<CredentialEntity> getCredentialIfExists(CredentialEntity credential) {
        // Matches on HOST target and exact name only, and the first row the repository returns
        // wins if several share the name.
        Specification<CredentialEntity> sameName = (root, query, cb) -> cb.and(
                cb.equal(root.get("accessTarget"), AccessTargetType.HOST),
                cb.equal(root.get("name"), credential.getName()));
        return credentialRepository.findAll(sameName).stream().findFirst();
    }

    @Override
    public CredentialEntity saveCredential(CredentialEntity credential) {
        // Flushes at once, so constraint errors such as a duplicate name surface here rather than
        // at commit.
        return credentialRepository.saveAndFlush(credential);
    }

    @Override
    public Page<CredentialEntity> listCredentialsPagination(SearchCondition condition, Pageable pageable) {
        Specification<CredentialEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = Lists.newArrayList();
            // These two predicates always apply; the optional filters below are ANDed onto them.
            predicates.add(cb.equal(root.get("accessTarget"), AccessTargetType.HOST));
            predicates.add(cb.equal(root.get("deleted"), false));
            if (StringUtils.isNotEmpty(condition.getUsername())) {
                // Matches rows whose stored secret text begins with "username=<name>|". The input
                // is escaped first, and backslash is given as the LIKE escape, so a username
                // containing % or _ is matched literally.
                predicates.add(cb.like(root.get("secret"),
                        "username=" + SqlUtils.escapeWildcards(condition.getUsername()) + "|%", '\\'));
            }
            if (StringUtils.isNotEmpty(condition.getKeyword())) {
                String keyword = SqlUtils.escapeWildcards(condition.getKeyword());
                // A keyword hits when it appears anywhere in the name, or anywhere in the secret
                // text after a leading "username=". For example, keyword "adm" matches name
                // "adm-host" or a secret starting "username=admin|".
                predicates.add(cb.or(cb.like(root.get("name"), "%" + keyword + "%", '\\'),
                        cb.like(root.get("secret"), "username=%" + keyword + "%", '\\')));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        return credentialRepository.findAll(spec, pageable);
    }

    /**
     * Name and description change when given. The login (user, type, key path) is taken from the
     * update; its passphrase only when one is given, else the stored one stays. The hosts become
     * those of the update.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CredentialEntity updateCredential(Long credentialId, CredentialEntity update) {
        // A missing id makes require fail with COMMON_NOT_FOUND, naming the entity class and the
        // id.
        CredentialEntity current = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(current != null, ErrorCodes.COMMON_NOT_FOUND, CredentialEntity.class, credentialId);
        // The key used to parse and re-persist secrets comes from a stored property that is itself
        // decrypted before use.
        String secretKey = Encryptors.caesarBase64().decrypt(
                propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key"));
        if (update.getName() != null) {
            current.setName(update.getName());
        }
        if (update.getDescription() != null) {
            current.setDescription(update.getDescription());
        }
        // A null or empty secret in the update leaves the stored secret exactly as it was.
        if (StringUtils.isNotEmpty(update.getSecret())) {
            SshSecret currentSecret = SecretConvertor.toSshSecret(current.getSecret(), secretKey);
            SshSecret newSecret = SecretConvertor.toSshSecret(update.getSecret(), secretKey);
            // An empty passphrase in the new login means "unchanged". The stored passphrase is
            // copied in, and the whole secret is then persisted again under the same key.
            if (StringUtils.isEmpty(newSecret.getPassphrase())) {
                newSecret.setPassphrase(currentSecret.getPassphrase());
            }
            current.setSecret(SecretConvertor.toPersistString(newSecret, secretKey));
        }
        // A null access list leaves the hosts untouched, while an empty list removes every host.
        // For example, stored hosts {1,2} and update {2,3}: host 1 is removed, the existing entry
        // for 2 is kept as is, and a new entry for 3 is added.
        if (update.getAccesses() != null) {
            Set<Long> hostIds = update.getAccesses().stream().map(CredentialAccessEntity::getTargetId)
                    .collect(Collectors.toSet());
            current.getAccesses().removeIf(a -> !hostIds.contains(a.getTargetId()));
            Set<Long> bound = current.getAccesses().stream().map(CredentialAccessEntity::getTargetId)
                    .collect(Collectors.toSet());
            hostIds.stream().filter(id -> !bound.contains(id))
                    .forEach(id -> current.getAccesses().add(CredentialAccessEntity.builder().targetId(id).build()));
        }
        // Logs through safeGetSecret rather than getSecret, the form chosen for log output.
        log.info("Update host credential {}", current.safeGetSecret());
        return credentialRepository.saveAndFlush(current);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredential(CredentialEntity credential, String oldPrimaryKey, String newPrimaryKey) {
        // The credential must still be stored under oldPrimaryKey, because its secret is parsed
        // with that key and then written out under newPrimaryKey.
        SshSecret secret = SecretConvertor.toSshSecret(credential.getSecret(), oldPrimaryKey);
        credential.setSecret(SecretConvertor.toPersistString(secret, newPrimaryKey));
        credentialRepository.saveAndFlush(credential);
    }
}
