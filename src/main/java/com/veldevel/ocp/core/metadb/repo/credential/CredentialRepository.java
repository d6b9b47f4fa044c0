/*
 * Spring Data JPA access to stored credentials. Derived finders select by access target, by name
 * and by id lists. JPQL queries join each credential's accesses to pick those bound to given
 * targets, and another matches the stored secret text with LIKE.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CredentialRepository extends JpaRepository<CredentialEntity, Long>,
        JpaSpecificationExecutor<CredentialEntity> {

    /**
     * Derived query on accessTarget alone, so rows flagged deleted are returned too.
     */
    List<CredentialEntity> findAllByAccessTarget(AccessTargetType accessTarget);

    /**
     * Credentials of the type bound to any of the targets.
     */
    @Query("select distinct c from CredentialEntity c join c.accesses a"
            + " where c.accessTarget = :accessTarget and a.targetId in :targetIds")
    List<CredentialEntity> findAllByResources(AccessTargetType accessTarget, List<Long> targetIds);

    /**
     * Single-target form of findAllByResources; distinct keeps a credential once even when several
     * of its access rows share the target id.
     */
    @Query("select distinct c from CredentialEntity c join c.accesses a"
            + " where c.accessTarget = :accessTarget and a.targetId = :targetId")
    List<CredentialEntity> findByAccessTargetAndTargetId(AccessTargetType accessTarget, Long targetId);

    /**
     * The pattern is a LIKE pattern on the stored secret ('\' escapes).
     */
    @Query("select c from CredentialEntity c where c.accessTarget = :resourceType and c.secret like :secret")
    List<CredentialEntity> findByResourceTypeAndSecretLike(AccessTargetType resourceType, String secret);

    /**
     * Exact match; the Optional is empty when no row has the name, and the query fails when more
     * than one does, since name is not declared unique.
     */
    Optional<CredentialEntity> findByNameEquals(String name);

    List<CredentialEntity> findAllByIdIn(List<Long> ids);

    /**
     * Derived delete: Spring Data loads the matching entities and removes each, so their accesses
     * go with them by cascade and orphan removal.
     */
    void deleteAllByIdIn(List<Long> ids);
}
