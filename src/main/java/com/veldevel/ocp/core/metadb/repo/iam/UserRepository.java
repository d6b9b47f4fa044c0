/*
 * Queries users through derived finders by username, email and a username list, a JPQL lookup of
 * the ids of users holding a named role, and a paged search assembled as a JPA Criteria
 * specification.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import jakarta.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface UserRepository extends JpaRepository<UserEntity, Long>, JpaSpecificationExecutor<UserEntity> {

    Optional<UserEntity> findByUsername(String username);

    /**
     * Email is not declared unique, so more than one match makes this lookup fail.
     */
    Optional<UserEntity> findByEmail(String email);

    List<UserEntity> findByUsernameIn(Collection<String> usernames);

    /**
     * distinct returns each user once even when joined through several rows; the set is empty when
     * no user holds the role.
     */
    @Query("select distinct u.id from UserEntity u join u.roles r where r.name = :roleName")
    Set<Long> findUserIdByRoleName(String roleName);

    /**
     * Enabled, not hidden users in the organizations (all when null or empty) whose username
     * contains the already escaped usernameLike (any when empty), among the accessible ids.
     */
    default Page<UserEntity> findAllByUsernameAndEnabledAndHiddenFalse(List<Long> organizationIds,
            String usernameLike, ResourceArrayList accessibleIds, Pageable pageable) {
        Specification<UserEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.isTrue(root.get("enabled")));
            predicates.add(cb.isFalse(root.get("hidden")));
            // A null or empty list adds no organization filter rather than matching nothing.
            if (organizationIds != null && !organizationIds.isEmpty()) {
                predicates.add(root.get("organizationId").in(organizationIds));
            }
            if (StringUtils.isNotEmpty(usernameLike)) {
                // Wrapped for a contains match with backslash as escape, e.g. "adm" becomes
                // "%adm%" and matches "sysadmin"; unescaped % or _ from callers act as wildcards.
                predicates.add(cb.like(root.get("username"), "%" + usernameLike + "%", '\\'));
            }
            // Null accessibleIds, or one marked as all resources, adds no filter; an empty one
            // adds cb.disjunction(), an always-false predicate, so the page is empty rather than
            // holding an IN over no values.
            if (accessibleIds != null && !accessibleIds.isAllResource()) {
                predicates.add(accessibleIds.isEmpty() ? cb.disjunction() : root.get("id").in(accessibleIds));
            }
            // All predicates are joined with AND; the enabled and hidden checks are always among
            // them.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
        // Page results also run a count query with the same specification for the totals.
        return findAll(spec, pageable);
    }
}
